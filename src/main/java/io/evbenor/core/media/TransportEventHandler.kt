/*
 * Turns events from a hive transport into requests to the media server and hands the results back
 * to the transport. `invoke` switches on the event name and casts `event.data` to the type that
 * event carries. In most server-facing branches it encodes a request with its `ADAPTER`, sends it
 * through `dyteHive._socket.requestResponse` under a `MediaEvent` id, decodes the reply, and emits
 * a matching "return…" event on `transport.externalObserver`. The `consuming` flag picks the
 * direction: it limits `produce`, sets the transport target, chooses which `dyteHive` transport
 * field `close` clears, and gates data channel messages. Server failures inside each try block are
 * logged and swallowed, so no "return…" event is emitted for them.
 */
package io.evbenor.core.media

import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.media.hive.DCMessage
import io.evbenor.media.hive.HiveConnectionState
import io.evbenor.media.hive.HiveConsumerStateObject
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.utils.sdp.SDPUtils
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.IceCandidate
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import media.CreateTransportRequest
import media.CreateTransportResponse
import media.ProducerKind
import media.Target
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse

/** Handles the events emitted by a hive transport and relays them to the media server. */
internal class TransportEventHandler(
    private val dyteHive: DyteHive,
    private val consuming: Boolean,
    private val transport: HiveTransport
) {
    /**
     * Event names that no branch matches fall through and do nothing. Casts and non-null
     * assertions placed outside a branch's try block throw out of this suspend call.
     */
    suspend operator fun invoke(event: HiveEmitData) {
        when (event.eventName) {
            "connectionstatechange" -> {
                // Only `Failed` and `Disconnected` are acted on, and for an open transport both
                // just log; every other state is ignored.
                val state = event.data as HiveConnectionState
                when (state) {
                    HiveConnectionState.Failed -> {
                        // A transport that is already closed returns without logging, so failures
                        // caused by closing are not reported.
                        if (transport.closed) return

                        dyteHive.logger.traceLog("HiveUtils: ${transport.direction} transport failed")
                        return
                    }

                    HiveConnectionState.Disconnected -> {
                        if (transport.closed) return

                        dyteHive.logger.traceLog("HiveUtils: ${transport.direction} transport disconencted")
                        return
                    }

                    else -> {
                    }
                }
            }

            "negotiate" -> {
                // No try block surrounds this branch, so an error from `dyteHive.negotiate`
                // propagates to the caller and no "returnNegotiate" is emitted.
                val offer = event.data as SessionDescription
                val answer = dyteHive.negotiate(transport, offer)
                transport.externalObserver.emit(
                    HiveEmitData(
                        "returnNegotiate",
                        answer
                    )
                )
            }

            "consumePeer" -> {
                // Asks the server, in one request, for consumers of every producer of the given
                // user; any exception, including a null reply or a missing field, is logged and
                // ends the branch without emitting.
                try {
                    val userId = event.data as String
                    val request = ConsumePeerRequest(user_id = userId)
                    val data = dyteHive._socket.requestResponse(
                        MediaEvent.CONSUME.id,
                        ConsumePeerRequest.ADAPTER.encode(request)
                    )
                    val decoded = ConsumePeerResponse.ADAPTER.decode(data!!)
                    // The server's map keys are kept unchanged, so the emitted map is keyed the
                    // same way as `consumer_ids_map`.
                    val consumerInfo = decoded.consumer_ids_map!!.map
                    // Each entry becomes one state object. A reply with two producers therefore
                    // yields a two-entry map. A single entry without `producer_track` or
                    // `producer_state` makes the whole batch fail, and nothing is emitted.
                    val consumerStates = consumerInfo.entries.associate {
                        it.key to HiveConsumerStateObject(
                            it.value.consumer_id,
                            it.value.producer_track!!.track_id,
                            it.value.producer_track!!.stream_id,
                            it.value.producer_state!!.screen_share,
                            it.value.producer_state!!.pause,
                            if (it.value.producer_state!!.kind == ProducerKind.VIDEO) MediaStreamTrackKind.Video else MediaStreamTrackKind.Audio
                        )
                    }
                    transport.externalObserver.emit(HiveEmitData("returnConsumePeer", consumerStates))
                } catch (err: Exception) {
                    dyteHive.logger.traceLog("HiveUtils: consumePeer error: $err")
                    return
                }
            }

            "produce" -> {
                dyteHive.logger.traceLog("HiveDebug: Produce event received")
                // Only a sending transport may produce; on a receiving transport the event is
                // logged and dropped.
                if (!consuming) {
                    dyteHive.logger.traceLog("HiveDebug: Producing transport verified")
                    @Suppress("UNCHECKED_CAST")
                    val params = event.data as Map<String, Any>
                    // The params map must hold "offer", "kind" and "paused" with these exact
                    // types, or the cast throws before the try block. "appData" may be absent or
                    // null.
                    val remoteOffer = params["offer"] as SessionDescription
                    val kind = params["kind"] as MediaStreamTrackKind
                    val paused = params["paused"] as Boolean
                    @Suppress("UNCHECKED_CAST")
                    val appData = params["appData"] as Map<String, Any?>?

                    val parsedSdp = SDPUtils.parse(remoteOffer.sdp)
                    // Picks the last SDP media section whose type matches the track kind. With
                    // sections audio, video, video and kind Video, the third section is used. If
                    // no section matches, `last` throws.
                    val trackObj = parsedSdp.media.last { if (kind == MediaStreamTrackKind.Video) it.type == "video" else it.type == "audio" }
                    // `screen_share` falls back to false when `appData` is null or "screenShare"
                    // is missing or not a Boolean. The section's `msid` must be non-null.
                    val createReq =
                        ProducerCreateRequest(
                            kind.toString().lowercase(),
                            paused,
                            screen_share = appData?.get("screenShare") as? Boolean ?: false,
                            description =
                            media.SessionDescription(
                                Target.PUBLISHER,
                                remoteOffer.type.toString().lowercase(),
                                remoteOffer.sdp
                            ),
                            msid = trackObj.msid!!
                        )

                    dyteHive.logger.traceLog("HiveDebug: produce req created")
                    try {
                        val answer =
                            dyteHive._socket.requestResponse(
                                MediaEvent.PRODUCE.id,
                                ProducerCreateRequest.ADAPTER.encode(createReq)
                            )

                        dyteHive.logger.traceLog("HiveDebug: Received response for producer create")

                        // A null reply fails the `!!` and lands in the catch below, like any
                        // socket error.
                        val produceResponse = ProducerCreateResponse.ADAPTER.decode(answer!!)

                        dyteHive.logger.traceLog(
                            "HiveUtils: Producer Create Request: $kind ProducerId = ${produceResponse.producer_id}"
                        )

                        // This line also asserts that the reply carries a description;
                        // `description` is then read without a further check.
                        dyteHive.logger.traceLog("HiveUtils: Producer Create Request: $kind SDP = ${produceResponse.description!!.sdp}")

                        val description = produceResponse.description
                        // The answer type string must map to a known `SessionDescriptionType`,
                        // otherwise the `!!` throws and the catch logs it.
                        transport.externalObserver.emit(
                            HiveEmitData(
                                "returnProduce",
                                mapOf(
                                    "answer" to SessionDescription(
                                        dyteHive.stringToSessionDescriptionType(description.type)!!,
                                        description.sdp
                                    ),
                                    "producerId" to produceResponse.producer_id
                                )
                            )
                        )
                    } catch (err: Exception) {
                        dyteHive.logger.traceLog("HiveUtils: Create Producer Error: $err")
                        return
                    }
                } else {
                    dyteHive.logger.traceLog("HiveUtils: Not a producing transport")
                    return
                }
            }

            "close" -> {
                dyteHive.logger.traceLog("HiveUtils: ${transport.direction} with id = ${transport.id} closed")
                // A receiving transport registers every consumer in `_consumers` with the call
                // stats client before clearing `_recvTransport`. A sending transport does the same
                // with `_producers` and `_sendTransport`.
                if (consuming) {
                    dyteHive._consumers.values.forEach { consumer ->
                        dyteHive.callStatsClient.registerConsumerListenerOnTransportClose(
                            ConsumerFacade(true, consumer = consumer)
                        )
                    }

                    dyteHive._recvTransport = null
                } else {
                    dyteHive._producers.values.forEach { producer ->
                        dyteHive.callStatsClient.registerProducerListenerOnTransportClose(
                            ProducerFacade(true, producer = producer)
                        )
                    }

                    dyteHive._sendTransport = null
                }
            }

            "connect" -> {
                dyteHive.logger.traceLog("HiveDebug: Received connect event")
                val offer = event.data as SessionDescription
                dyteHive.logger.traceLog("HiveDebug: Offer = ${offer.sdp}")
                // The same request type serves both directions. `consuming` is sent as is and
                // selects `Target.SUBSCRIBER` or `Target.PUBLISHER` for the offer.
                val connReq =
                    CreateTransportRequest(
                        consuming,
                        description =
                        media.SessionDescription(
                            if (consuming)
                                Target.SUBSCRIBER
                            else
                                Target.PUBLISHER,
                            offer.type.toString().lowercase(),
                            offer.sdp
                        )
                    )

                try {
                    val data = dyteHive._socket.requestResponse(
                        MediaEvent.CREATE_WEBRTC_TRANSPORT.id,
                        CreateTransportRequest.ADAPTER.encode(connReq))

                    dyteHive.logger.traceLog("HiveDebug: Recived response for create transport $data")
                    // A null reply throws here and is handled by the catch, which logs only the
                    // direction and not the exception.
                    val response = CreateTransportResponse.ADAPTER.decode(data!!)
                    dyteHive.logger.traceLog("HiveDebug: decoded response for create transport $response")
                    // The server's transport id is stored on the transport before "returnConnect"
                    // is emitted.
                    transport.serverId = response.transport_id
                    dyteHive.logger.traceLog(
                        "HiveDebug: Server ID for ${transport.direction} = ${response.transport_id}"
                    )
                    // The reply must include a description whose type string maps to a
                    // `SessionDescriptionType`; otherwise no answer is emitted.
                    val description = response.description!!
                    transport.externalObserver.emit(
                        HiveEmitData(
                            "returnConnect",
                            SessionDescription(
                                dyteHive.stringToSessionDescriptionType(description.type)!!,
                                description.sdp
                            )
                        )
                    )
                } catch (err: Exception) {
                    dyteHive.logger.traceLog("HiveUtils: ${transport.direction} connection error")
                    return
                }
            }

            "consume" -> {
                dyteHive.logger.traceLog("HiveDebug: on consume event")

                @Suppress("UNCHECKED_CAST")
                val eventObj = event.data as Map<String, Any>

                // Unlike "consumePeer", this request names a single producer, so only that
                // producer's consumer is expected back.
                val id = eventObj["producerId"] as String
                val userId = eventObj["producingPeerId"] as String
                val reqObj = ConsumePeerRequest(user_id = userId, producer_id = id)
                dyteHive.logger.traceLog("HiveDebug: request created")

                try {
                    val data = dyteHive._socket.requestResponse(
                        MediaEvent.CONSUME.id,
                        ConsumePeerRequest.ADAPTER.encode(reqObj)
                    )
                    val decoded = ConsumePeerResponse.ADAPTER.decode(data!!)
                    // The reply map is read with the producer id as the key. A missing entry stays
                    // null through the safe-call logging below and then fails at the `!!` in the
                    // emitted object, which the catch reports.
                    val consumerInfo = decoded.consumer_ids_map!!.map[id]
                    val producerState = consumerInfo?.producer_state
                    val producerTrack = consumerInfo?.producer_track

                    dyteHive.logger.traceLog("HiveDebug: $consumerInfo")
                    dyteHive.logger.traceLog(
                        "HiveDebug: ${consumerInfo?.consumer_id} ${producerState?.screen_share}${producerTrack?.track_id}${producerTrack?.stream_id}${producerState?.kind}${producerState?.pause}",
                    )

                    transport.externalObserver.emit(
                        HiveEmitData(
                            "returnConsume",
                            HiveConsumerStateObject(
                                consumer_id = consumerInfo!!.consumer_id,
                                screenShare = producerState!!.screen_share,
                                trackId = producerTrack!!.track_id,
                                streamId = producerTrack.stream_id,
                                producerKind =
                                if (producerState.kind == ProducerKind.VIDEO)
                                    MediaStreamTrackKind.Video
                                else
                                    MediaStreamTrackKind.Audio,
                                paused = producerState.pause
                            )
                        )
                    )
                } catch (err: Exception) {
                    dyteHive.logger.traceLog("HiveUtils: Error during consuming on server")
                    return
                }
            }

            "icecandidate" -> {
                // The candidate is only logged; this branch sends nothing to the server.
                val candidate = event.data as IceCandidate
                dyteHive.logger.traceLog("HiveUtils: Sending IceCandidate: ${candidate.candidate}")
            }

            "datachannel" -> {
                dyteHive.logger.traceLog(
                    "HiveDebug: Received data channel event in mobile-core"
                )

                @Suppress("UNCHECKED_CAST")
                val params = event.data as Map<String, Any>

                val channel = params["channel"] as DataChannel
                val msg = params["parsedMessage"] as DCMessage

                dyteHive.logger.traceLog(
                    "HiveUtils: Got data channel message on event = ${channel.label}: ${msg.payload}"
                )

                // A message is handled unless it arrives on the "negotiation" channel of a sending
                // transport. With `consuming` false and label "negotiation", the message is
                // dropped with a log. With `consuming` true, every label is handled.
                if (channel.label != "negotiation" || consuming) {
                    try {
                        when (msg.type) {
                            "offer" -> {
                                // The payload must contain "sdp" as a JSON primitive, or the outer
                                // catch takes over. Each literal backslash-r-backslash-n sequence
                                // in the text becomes a single newline, and the type is always
                                // `Offer`.
                                val remoteOffer = SessionDescription(
                                    SessionDescriptionType.Offer,
                                    (msg.payload["sdp"]!! as JsonPrimitive).content.replace(
                                        "\\r\\n",
                                        "\n"
                                    )
                                )
                                // Failing to apply the remote offer still produces a reply: an
                                // "error" message carrying the exception's message, or its
                                // `toString` when the message is null.
                                val res =
                                    try {
                                        val answer = transport.setRemoteOffer(remoteOffer)
                                        DCMessage(
                                            "answer",
                                            mapOf(
                                                "type" to JsonPrimitive(answer.type.toString().lowercase()),
                                                "sdp" to JsonPrimitive(answer.sdp)
                                            )
                                        )
                                    } catch (err: Exception) {
                                        dyteHive.logger.traceLog(
                                            "HiveUtils: datachannel:events error: $err"
                                        )
                                        DCMessage("error", mapOf("error" to JsonPrimitive(err.message ?: err.toString())))
                                    }

                                dyteHive.logger.traceLog("HiveUtils: Datachannel answer: ${res.payload}")
                                // The reply goes back on the same channel as the JSON encoding of
                                // the `DCMessage`, sent as bytes.
                                channel.send(
                                    Json.encodeToString(DCMessage.serializer(), res).encodeToByteArray()
                                )
                            }
                            "consumer_toggle" -> {
                                // `muted` is true only when "mute" is present with content exactly
                                // "true"; a missing key counts as unmuted.
                                val muted =
                                    (msg.payload["mute"] as JsonPrimitive?)?.content ==
                                            "true"
                                // A missing "trackId" leaves `id` null, and the lookup below then
                                // runs with a null key.
                                val id = (msg.payload["trackId"] as JsonPrimitive?)?.content
                                dyteHive.logger.traceLog("HiveUtils: Consmer toggled for $id, muted = $muted")
                                val consumer = dyteHive.consumers[id]

                                if (consumer == null) {
                                    dyteHive.logger.traceLog("HiveUtils: Consumer with Id = $id not found")
                                    // This return exits `invoke` altogether, so no other handling
                                    // follows for this message.
                                    return
                                }

                                // Acts only on a change. A consumer with `paused` false and a
                                // message with mute "true" is paused. A consumer with `paused`
                                // true and mute "true" is left alone.
                                if (consumer.paused != muted) {
                                    dyteHive.logger.traceLog("HiveUtils: Consumer state is not same")
                                    if (muted) {
                                        dyteHive.handlePauseConsumer(consumer.id)
                                    } else {
                                        dyteHive.handleResumeConsumer(consumer.id)
                                    }
                                }
                            }
                            else -> {
                                // Any message type other than "offer" and "consumer_toggle" is
                                // logged and otherwise ignored.
                                dyteHive.logger.traceLog(
                                    "HiveUtils: Unknown event received from hive node: ${msg.type}"
                                )
                            }
                        }
                    } catch (err: Exception) {
                        // Catches what the message handlers throw outside the inner try, such as a
                        // missing "sdp" payload or a failed `channel.send`.
                        dyteHive.logger.traceLog(
                            "HiveUtils: Unable to handle the incoming datachannel message on ${channel.label}"
                        )
                        return
                    }
                } else {
                    dyteHive.logger.traceLog("HiveUtils: Not a consuming transport")
                    return
                }
            }
        }
    }
}
