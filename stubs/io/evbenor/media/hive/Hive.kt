// Stand-in for the maker's media client (hive). It plays the client library's side of each
// handshake with the core, raising events on `observer` and taking the core's "returnX" answers
// through `externalObserver`; no WebRTC runs and no media flows.
package io.evbenor.media.hive

import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import java.util.UUID

data class HiveEmitData(val eventName: String, val data: Any?)

enum class HiveConnectionState { New, Connecting, Connected, Disconnected, Failed, Closed }

data class HiveConsumerStateObject(
    val consumer_id: String,
    val trackId: String,
    val streamId: String,
    val screenShare: Boolean,
    val paused: Boolean,
    val producerKind: MediaStreamTrackKind
)

@Serializable
data class DCMessage(val type: String, val payload: Map<String, JsonElement>)

data class HiveProducer(val id: String, val kind: MediaStreamTrackKind, val paused: Boolean)

data class HiveConsumer(val id: String, val trackId: String, val kind: MediaStreamTrackKind, var paused: Boolean)

class HiveTransport(val id: String, val direction: String) {
    /** Events for the core, in the order they were raised. */
    val observer = Channel<HiveEmitData>(Channel.UNLIMITED)

    /** The core's answers, in the order they were given. */
    val answers = Channel<HiveEmitData>(Channel.UNLIMITED)
    val externalObserver = FlowCollector<HiveEmitData> { answers.send(it) }

    var serverId: String? = null
    var closed = false
        private set
    private var connected = false
    private val handshake = Mutex()

    suspend fun produce(kind: MediaStreamTrackKind, paused: Boolean, appData: Map<String, Any?>?): HiveProducer {
        val type = kind.name.lowercase()
        val sdp = "v=0\r\nm=$type 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\na=msid:$id ${UUID.randomUUID()}\r\n"
        val params = mapOf(
            "offer" to SessionDescription(SessionDescriptionType.Offer, sdp),
            "kind" to kind,
            "paused" to paused,
            "appData" to appData
        )
        val answer = request("produce", params) as Map<*, *>
        return HiveProducer(answer["producerId"] as String, kind, paused)
    }

    suspend fun consume(producerId: String, producingPeerId: String): HiveConsumer =
        consumer(request("consume", mapOf("producerId" to producerId, "producingPeerId" to producingPeerId)))

    suspend fun consumePeer(userId: String): List<HiveConsumer> =
        (request("consumePeer", userId) as Map<*, *>).values.map { consumer(it) }

    /**
     * A real WebRTC answer is negotiated from the offer; this stub checks only the v=0 prefix and
     * returns the offer's SDP with sendonly turned into recvonly.
     */
    fun setRemoteOffer(offer: SessionDescription): SessionDescription {
        require(offer.sdp.startsWith("v=0")) { "SDP does not start with v=0" }
        return SessionDescription(SessionDescriptionType.Answer, offer.sdp.replace("sendonly", "recvonly"))
    }

    suspend fun close() {
        closed = true
        observer.send(HiveEmitData("close", null))
        observer.close()
    }

    private fun consumer(state: Any?) = (state as HiveConsumerStateObject)
        .let { HiveConsumer(it.consumer_id, it.trackId, it.producerKind, it.paused) }

    private suspend fun request(eventName: String, data: Any?): Any? = handshake.withLock {
        if (!connected) {
            exchange("connect", SessionDescription(SessionDescriptionType.Offer, "v=0\r\na=setup:actpass\r\n"))
            connected = true
        }
        exchange(eventName, data)
    }

    private suspend fun exchange(eventName: String, data: Any?): Any? {
        observer.send(HiveEmitData(eventName, data))
        val answer = answers.receive()
        check(answer.eventName == "return" + eventName.replaceFirstChar { it.uppercase() }) {
            "$eventName answered with ${answer.eventName}"
        }
        return answer.data
    }
}
