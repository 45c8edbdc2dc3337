/*
 * Drives produce, consume, consumePeer and a renegotiation through two joined users' hives against
 * a real server.
 */
package io.evbenor.core.media

import io.evbenor.core.join
import io.evbenor.core.startServer
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DyteHiveTest {
    @Test
    fun `one user produces, another consumes it, and a transport renegotiates`() = runBlocking {
        val server = startServer()
        try {
            val host = server.join("host").hive
            val viewer = server.join("viewer").hive
            // Any media call that never answers fails the test after 10 seconds.
            withTimeout(10_000) {
                val producer = host.produce(MediaStreamTrackKind.Video, paused = true)
                assertEquals(listOf(producer), host._producers.values.toList())
                val sendTransport = host._sendTransport!!
                // The server id is "transport-" followed by one character.
                assertEquals("transport-", sendTransport.serverId!!.dropLast(1))

                val consumer = viewer.consume(producer.id, "host")
                assertEquals(MediaStreamTrackKind.Video to true, consumer.kind to consumer.paused)
                val peerConsumers = viewer.consumePeer("host")
                assertEquals(listOf(consumer.trackId), peerConsumers.map { it.trackId })
                // consume and consumePeer each add their consumer, keyed by consumer id, so both
                // are held.
                assertEquals((peerConsumers + consumer).toSet(), viewer._consumers.values.toSet())

                // Feeds a "negotiate" event into the transport's observer as the transport itself
                // would. Its handler answers on the answers channel, with the sendonly offer
                // turned recvonly.
                sendTransport.observer.send(HiveEmitData("negotiate", SessionDescription(SessionDescriptionType.Offer, "v=0\r\na=sendonly\r\n")))
                val answer = sendTransport.answers.receive()
                assertEquals(
                    HiveEmitData("returnNegotiate", SessionDescription(SessionDescriptionType.Answer, "v=0\r\na=recvonly\r\n")),
                    answer
                )
            }
        } finally {
            // Runs even when an assertion fails, so the server is always stopped.
            server.stop()
        }
    }
}
