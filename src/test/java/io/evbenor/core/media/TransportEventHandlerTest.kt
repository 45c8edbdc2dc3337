/*
 * Exercises TransportEventHandler one event at a time against a controller that never called init,
 * so its server-bound requests fail and only the handler's own branches and logs are checked. Each
 * case builds an event and runs it to completion. It then compares the log messages, the messages
 * sent on a data channel, or the consumer, producer and answers state afterwards.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.Controller
import io.evbenor.core.logs
import io.evbenor.media.hive.DCMessage
import io.evbenor.media.hive.HiveConnectionState
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.DataChannel
import io.evbenor.webrtc.IceCandidate
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The branches that need no media server; the requests sent here find none. */
class TransportEventHandlerTest {
    /**
     * Port 9 on localhost; the asserts below expect java.net.ConnectException from its requests.
     */
    private val controller = Controller("http://localhost:9", "host")
    /**
     * Transports are created without init, as no server answer is needed for that.
     */
    private val hive = controller.hive.apply { createTransports() }
    /**
     * Re-read on each use, so it sees entries logged since the last read.
     */
    private val messages get() = controller.logs.map { it.message }

    private fun handle(consuming: Boolean, eventName: String, data: Any?) = runBlocking {
        val transport = if (consuming) hive._recvTransport!! else hive._sendTransport!!
        // A fresh handler is called directly inside runBlocking, so the event is fully handled
        // before handle returns.
        TransportEventHandler(hive, consuming, transport)(HiveEmitData(eventName, data))
    }

    /**
     * Returns the channel so a test can read what the handler sent back on it.
     */
    private fun dataChannelMessage(consuming: Boolean, label: String, type: String, vararg payload: Pair<String, String>) =
        DataChannel(label).also {
            // Each payload value becomes a JSON string primitive, so "mute" to "true" is the
            // string "true", not a boolean.
            val message = DCMessage(type, payload.associate { (key, value) -> key to JsonPrimitive(value) })
            handle(consuming, "datachannel", mapOf("channel" to it, "parsedMessage" to message))
        }

    @Test
    fun `connection failures and ice candidates are logged`() {
        handle(false, "connectionstatechange", HiveConnectionState.Failed)
        handle(true, "connectionstatechange", HiveConnectionState.Disconnected)
        // Connected is the one state here that logs nothing, leaving three expected messages.
        handle(true, "connectionstatechange", HiveConnectionState.Connected)
        handle(false, "icecandidate", IceCandidate("candidate:1 1 udp 2122260223 10.0.0.2 49152 typ host"))
        assertEquals(
            listOf(
                "HiveUtils: send transport failed",
                "HiveUtils: recv transport disconencted",
                "HiveUtils: Sending IceCandidate: candidate:1 1 udp 2122260223 10.0.0.2 49152 typ host"
            ),
            messages
        )
    }

    @Test
    fun `a data channel offer is answered as JSON on its own channel`() {
        // The sdp holds backslash-r-backslash-n as text; the reply expected below holds a real
        // newline in its place.
        val channel = dataChannelMessage(false, "events", "offer", "sdp" to "v=0\\r\\na=sendonly")
        // single requires exactly one message on the channel.
        val reply = Json.decodeFromString(DCMessage.serializer(), channel.sent.single().decodeToString())
        assertEquals(DCMessage("answer", mapOf("type" to JsonPrimitive("answer"), "sdp" to JsonPrimitive("v=0\na=recvonly"))), reply)

        // An SDP not starting with v=0 gets an error reply rather than an answer.
        val refused = dataChannelMessage(false, "events", "offer", "sdp" to "m=audio 9 RTP 96")
        val error = Json.decodeFromString(DCMessage.serializer(), refused.sent.single().decodeToString())
        assertEquals(DCMessage("error", mapOf("error" to JsonPrimitive("SDP does not start with v=0"))), error)
        // An offer with no sdp sends nothing and is only logged.
        assertTrue(dataChannelMessage(false, "events", "offer").sent.isEmpty())
        assertTrue("HiveUtils: Unable to handle the incoming datachannel message on events" in messages)
    }

    @Test
    fun `requests the media server does not answer are logged and get no reply`() {
        val offer = SessionDescription(SessionDescriptionType.Offer, "v=0\r\nm=audio 9 RTP 96\r\na=msid:s t\r\n")
        handle(false, "connect", offer)
        handle(false, "produce", mapOf("offer" to offer, "kind" to MediaStreamTrackKind.Audio, "paused" to false))
        handle(true, "consume", mapOf("producerId" to "producer-1", "producingPeerId" to "host"))
        handle(true, "consumePeer", "host")
        // Each of the four events logs its own message; two carry the exception text.
        assertTrue("HiveUtils: send connection error" in messages)
        assertTrue(messages.any { it.startsWith("HiveUtils: Create Producer Error: java.net.ConnectException") })
        assertTrue("HiveUtils: Error during consuming on server" in messages)
        assertTrue(messages.any { it.startsWith("HiveUtils: consumePeer error: java.net.ConnectException") })
        // Failed requests leave nothing on either answers channel.
        assertTrue(hive._sendTransport!!.answers.tryReceive().isFailure)
        assertTrue(hive._recvTransport!!.answers.tryReceive().isFailure)
    }

    @Test
    fun `consumer_toggle pauses and resumes the consumer of the named track`() {
        // Keyed by consumer id while the toggle names the track id, so the handler has to find it
        // by track.
        hive._consumers["consumer-1"] = HiveConsumer("consumer-1", "track-1", MediaStreamTrackKind.Audio, false)
        dataChannelMessage(true, "negotiation", "consumer_toggle", "trackId" to "track-1", "mute" to "true")
        assertTrue(hive._consumers["consumer-1"]!!.paused)
        // Muting an already paused consumer is logged once as a state mismatch.
        dataChannelMessage(true, "negotiation", "consumer_toggle", "trackId" to "track-1", "mute" to "true")
        assertEquals(1, messages.count { it == "HiveUtils: Consumer state is not same" })
        // Without a mute entry the consumer is resumed.
        dataChannelMessage(true, "negotiation", "consumer_toggle", "trackId" to "track-1")
        assertEquals(false, hive._consumers["consumer-1"]!!.paused)
        // A track id that no consumer has is logged as not found.
        dataChannelMessage(true, "negotiation", "consumer_toggle", "trackId" to "track-9", "mute" to "true")
        assertTrue("HiveUtils: Consumer with Id = track-9 not found" in messages)
    }

    @Test
    fun `a sending transport ignores negotiation messages and a receiving one produces nothing`() {
        // Negotiation-channel messages on a sending transport are ignored and logged.
        val channel = dataChannelMessage(false, "negotiation", "offer", "sdp" to "v=0")
        assertTrue(channel.sent.isEmpty())
        assertTrue("HiveUtils: Not a consuming transport" in messages)

        val offer = SessionDescription(SessionDescriptionType.Offer, "v=0\r\nm=audio 9 RTP 96\r\na=msid:s t\r\n")
        // Produce on the receiving transport is refused and sends no answer.
        handle(true, "produce", mapOf("offer" to offer, "kind" to MediaStreamTrackKind.Audio, "paused" to false))
        assertTrue("HiveUtils: Not a producing transport" in messages)
        assertTrue(hive._recvTransport!!.answers.tryReceive().isFailure)
    }

    @Test
    fun `closing registers consumers and producers with call stats and clears the transports`() = runBlocking {
        val consumer = HiveConsumer("consumer-1", "track-1", MediaStreamTrackKind.Video, false)
        val producer = HiveProducer("producer-1", MediaStreamTrackKind.Audio, false)
        hive._consumers[consumer.id] = consumer
        hive._producers[producer.id] = producer
        // Closing hands every held consumer and producer to the call-stats client, and both
        // transports end up null.
        hive.close()
        assertEquals(listOf(consumer), hive.callStatsClient.consumersOnTransportClose.map { it.consumer })
        assertEquals(listOf(producer), hive.callStatsClient.producersOnTransportClose.map { it.producer })
        assertNull(hive._sendTransport)
        assertNull(hive._recvTransport)
    }
}
