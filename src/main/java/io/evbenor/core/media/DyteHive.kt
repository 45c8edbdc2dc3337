/*
 * Runs one user's media through two transports: a send transport that produces tracks and a
 * receive transport that consumes them. Each has a coroutine feeding every event from its observer
 * channel to a TransportEventHandler. produce, consume and consumePeer record what they return in
 * the maps. negotiate wraps an SDP offer in a protobuf RenegotiateRequest, sends it through
 * SocketService and turns the answer back into a SessionDescription. createTransports must run
 * first; close ends both transports, waits for their handlers and empties the maps.
 */
package io.evbenor.core.media

import io.evbenor.callstats.CallStatsClient
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import media.Target
import media.edge.RenegotiateRequest
import media.edge.RenegotiateResponse
import java.util.UUID

internal class DyteHive(val logger: ILoggerController, val _socket: SocketService) {
    val callStatsClient = CallStatsClient()

    val _producers = mutableMapOf<String, HiveProducer>()

    /** Keyed by consumer id. */
    val _consumers = mutableMapOf<String, HiveConsumer>()

    /** Keyed by track id, the id the media node's messages name. */
    val consumers: Map<String, HiveConsumer>
        get() = _consumers.values.associateBy { it.trackId }

    var _sendTransport: HiveTransport? = null
    var _recvTransport: HiveTransport? = null

    private val scope = CoroutineScope(Dispatchers.IO)
    private val eventHandlers = mutableListOf<Job>()

    fun createTransports() {
        _sendTransport = createTransport(consuming = false)
        _recvTransport = createTransport(consuming = true)
    }

    private fun createTransport(consuming: Boolean): HiveTransport {
        val transport = HiveTransport(UUID.randomUUID().toString(), if (consuming) "recv" else "send")
        val handler = TransportEventHandler(this, consuming, transport)
        // The loop ends only when the observer channel closes, and only then can close's joinAll
        // return.
        eventHandlers.add(scope.launch { for (event in transport.observer) handler(event) })
        return transport
    }

    suspend fun produce(kind: MediaStreamTrackKind, paused: Boolean, appData: Map<String, Any?>? = null) =
        _sendTransport!!.produce(kind, paused, appData).also { _producers[it.id] = it }

    suspend fun consume(producerId: String, producingPeerId: String) =
        _recvTransport!!.consume(producerId, producingPeerId).also { _consumers[it.id] = it }

    suspend fun consumePeer(userId: String) =
        _recvTransport!!.consumePeer(userId).onEach { _consumers[it.id] = it }

    suspend fun negotiate(transport: HiveTransport, offer: SessionDescription): SessionDescription {
        val request = RenegotiateRequest(
            transport.serverId!!,
            media.SessionDescription(
                if (transport == _recvTransport) Target.SUBSCRIBER else Target.PUBLISHER,
                offer.type.toString().lowercase(),
                offer.sdp
            )
        )
        val response = RenegotiateResponse.ADAPTER.decode(
            _socket.requestResponse(MediaEvent.RENEGOTIATE_SESSION.id, RenegotiateRequest.ADAPTER.encode(request))!!
        )
        val description = response.description!!
        return SessionDescription(stringToSessionDescriptionType(description.type)!!, description.sdp)
    }

    /**
     * Case-sensitive: only the lower-case name matches, so "answer" finds Answer but "Answer"
     * finds nothing, and negotiate's !! then throws.
     */
    fun stringToSessionDescriptionType(type: String) =
        SessionDescriptionType.values().find { it.name.lowercase() == type }

    fun handlePauseConsumer(id: String) {
        // An unknown consumer id is ignored.
        _consumers[id]?.paused = true
    }

    fun handleResumeConsumer(id: String) {
        _consumers[id]?.paused = false
    }

    /** Closes both transports and waits until their "close" events were handled. */
    suspend fun close() {
        listOfNotNull(_sendTransport, _recvTransport).forEach { it.close() }
        // The maps are cleared only after the handlers finish, as the close test expects call
        // stats to list the consumers and producers present at close.
        eventHandlers.joinAll()
        eventHandlers.clear()
        _producers.clear()
        _consumers.clear()
    }
}
