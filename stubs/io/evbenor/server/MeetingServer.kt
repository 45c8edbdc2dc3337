// Stand-in for the maker's backend: one room held in memory behind the JDK's HTTP server on
// 127.0.0.1, at the port given or one chosen by the system. Every answer is computed from the
// requests; a request the room's state does not allow is refused with HTTP 409.
package io.evbenor.server

import com.sun.net.httpserver.HttpServer
import io.evbenor.core.controllers.LiveStreamStagePeer
import io.evbenor.core.controllers.LiveStreamStageRequestPeer
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.network.models.ActiveLiveStreamResponse
import io.evbenor.core.network.models.LiveStreamData
import io.evbenor.core.network.models.LiveStreamState
import io.evbenor.core.network.models.LogsRequest
import io.evbenor.core.network.models.MeetingData
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import kotlinx.serialization.json.Json
import media.CreateTransportRequest
import media.CreateTransportResponse
import media.ProducerKind
import media.SessionDescription
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerIdsMap
import media.edge.ConsumerInfo
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerState
import media.edge.ProducerTrack
import media.edge.RenegotiateRequest
import media.edge.RenegotiateResponse
import java.net.InetSocketAddress

class MeetingServer(private val meeting: MeetingData, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    private var liveStream = LiveStreamData(null, LiveStreamState.OFFLINE)
    private val requests = linkedSetOf<String>()
    private val accepted = mutableSetOf<String>()
    private val onStage = linkedSetOf<String>()
    val pushedLogs = mutableListOf<LogsRequest>()

    private class Producer(val userId: String, val id: String, val request: ProducerCreateRequest)
    private val transports = mutableSetOf<String>()
    private val producers = mutableListOf<Producer>()
    private var lastId = 0

    init {
        server.createContext("/") { exchange ->
            val (status, body) = try {
                val user = exchange.requestHeaders.getFirst("X-User-Id") ?: ""
                200 to synchronized(this) { handle(exchange.requestURI.path, user, exchange.requestBody.readBytes()) }
            } catch (err: RuntimeException) {
                val status = when (err) {
                    is IllegalStateException -> 409
                    is NoSuchElementException -> 404
                    else -> 400
                }
                status to "${err.message}".encodeToByteArray()
            }
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(path: String, user: String, body: ByteArray): ByteArray = when (path) {
        "/meeting" -> json(meeting)
        "/livestream" -> json(ActiveLiveStreamResponse(liveStream))
        "/livestream/start" -> {
            check(liveStream.state != LiveStreamState.LIVE) { "the live stream is already on" }
            liveStream = LiveStreamData("$url/live/${meeting.roomName}/index.m3u8", LiveStreamState.LIVE)
            json(ActiveLiveStreamResponse(liveStream))
        }
        "/livestream/stop" -> {
            check(liveStream.state == LiveStreamState.LIVE) { "no live stream is on" }
            liveStream = LiveStreamData(null, LiveStreamState.STOPPED)
            json(ActiveLiveStreamResponse(liveStream))
        }
        "/stage/peers" -> json(onStage.map { LiveStreamStagePeer(it) })
        "/stage/requests" -> requestPeers {}
        "/stage/requests/accept" -> requestPeers { accepted.add(takeRequest(body)) }
        "/stage/requests/reject" -> requestPeers { takeRequest(body) }
        "/stage/requests/accept-all" -> requestPeers { accepted.addAll(requests); requests.clear() }
        "/stage/requests/reject-all" -> requestPeers { requests.clear() }
        "/stage/join" -> {
            requests.add(user)
            json(StageStatus.REQUESTED_TO_JOIN_STAGE)
        }
        "/stage/withdraw" -> {
            check(requests.remove(user)) { "$user asked nothing" }
            json(StageStatus.OFF_STAGE)
        }
        "/stage/accept" -> {
            check(accepted.remove(user)) { "$user was not accepted" }
            onStage.add(user)
            json(StageStatus.ON_STAGE)
        }
        "/stage/leave" -> {
            check(onStage.remove(user)) { "$user is not on stage" }
            json(StageStatus.OFF_STAGE)
        }
        "/logs" -> {
            pushedLogs.add(Json.decodeFromString(body.decodeToString()))
            ByteArray(0)
        }
        else -> media(MediaEvent.values().first { path == "/media/${it.id}" }, user, body)
    }

    private fun media(event: MediaEvent, user: String, body: ByteArray): ByteArray = when (event) {
        MediaEvent.CREATE_WEBRTC_TRANSPORT -> {
            val request = CreateTransportRequest.ADAPTER.decode(body)
            val id = "transport-${++lastId}"
            transports.add(id)
            CreateTransportResponse(id, answer(request.description!!)).encode()
        }
        MediaEvent.PRODUCE -> {
            val request = ProducerCreateRequest.ADAPTER.decode(body)
            val producer = Producer(user, "producer-${++lastId}", request)
            producers.add(producer)
            ProducerCreateResponse(producer.id, answer(request.description!!)).encode()
        }
        MediaEvent.CONSUME -> {
            val request = ConsumePeerRequest.ADAPTER.decode(body)
            val consumed = producers.filter {
                it.userId == request.user_id && (request.producer_id.isEmpty() || it.id == request.producer_id)
            }
            val consumers = consumed.associate {
                val (streamId, trackId) = it.request.msid.split(' ')
                it.id to ConsumerInfo(
                    "consumer-${++lastId}",
                    ProducerState(ProducerKind.valueOf(it.request.kind.uppercase()), it.request.paused, it.request.screen_share),
                    ProducerTrack(trackId, streamId)
                )
            }
            ConsumePeerResponse(ConsumerIdsMap(consumers)).encode()
        }
        MediaEvent.RENEGOTIATE_SESSION -> {
            val request = RenegotiateRequest.ADAPTER.decode(body)
            check(request.transport_id in transports) { "no transport ${request.transport_id}" }
            RenegotiateResponse(answer(request.description!!)).encode()
        }
    }

    /**
     * A WebRTC answer is normally negotiated from the offer's codecs and transport; this stub only
     * copies the offer's SDP with sendonly turned into recvonly.
     */
    private fun answer(offer: SessionDescription) =
        SessionDescription(offer.target, "answer", offer.sdp.replace("sendonly", "recvonly"))

    /** Applies the change, then answers with the requests that remain. */
    private fun requestPeers(change: () -> Unit): ByteArray {
        change()
        return json(requests.map { LiveStreamStageRequestPeer(it) })
    }

    private fun takeRequest(body: ByteArray): String {
        val userId = Json.decodeFromString<LiveStreamStageRequestPeer>(body.decodeToString()).userId
        check(requests.remove(userId)) { "$userId asked nothing" }
        return userId
    }

    private inline fun <reified T> json(value: T) = Json.encodeToString(value).encodeToByteArray()
}
