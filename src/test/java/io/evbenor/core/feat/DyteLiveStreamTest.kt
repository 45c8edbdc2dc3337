/*
 * Checks DyteLiveStream against a real server: the host's start and stop, one viewer's stage
 * request path, and the host's handling of several requests. Actions are queued, so every
 * assertion first calls settle to wait for them. Refused actions are checked through the error
 * entries in the host's log and the unchanged state.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.LiveStreamStagePeer
import io.evbenor.core.controllers.LiveStreamStageRequestPeer
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.join
import io.evbenor.core.logs
import io.evbenor.core.network.models.LiveStreamState
import io.evbenor.core.observability.LogSeverity
import io.evbenor.core.settle
import io.evbenor.core.startServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DyteLiveStreamTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own server and host.
     */
    private val server = startServer()
    private val host = server.join("host")
    private val hostLiveStream = DyteLiveStream(host)

    @AfterEach
    fun stopServer() = server.stop()

    @Test
    fun `start and stop the live stream, a second start refused`() {
        hostLiveStream.start()
        hostLiveStream.settle()
        // The URL is the server's url plus the room name from MeetingData.
        assertEquals("${server.url}/live/town-hall/index.m3u8", hostLiveStream.liveStreamUrl)
        assertEquals(LiveStreamState.LIVE, hostLiveStream.state)
        // roomName gives the meeting title, not the room name.
        assertEquals("Town hall", hostLiveStream.roomName)

        // A second start is refused: the state stays live and the error text contains "already
        // on".
        hostLiveStream.start()
        hostLiveStream.settle()
        assertEquals(LiveStreamState.LIVE, hostLiveStream.state)
        assertTrue(host.logs.any { it.logSeverity == LogSeverity.error && "already on" in it.message })

        hostLiveStream.stop()
        hostLiveStream.settle()
        assertEquals(LiveStreamState.STOPPED, hostLiveStream.state)
        assertNull(hostLiveStream.liveStreamUrl)
    }

    @Test
    fun `a viewer asks, withdraws, is accepted, comes on stage and leaves`() {
        val viewer = DyteLiveStream(server.join("viewer"))
        viewer.joinStage()
        viewer.settle()
        assertEquals(StageStatus.REQUESTED_TO_JOIN_STAGE, viewer.stageStatus)
        viewer.withdrawRequestToJoin()
        viewer.settle()
        assertEquals(StageStatus.OFF_STAGE, viewer.stageStatus)

        viewer.joinStage()
        // Before the host accepts, the viewer's accept is refused, so the status stays requested.
        viewer.acceptStageRequest()
        viewer.settle()
        assertEquals(StageStatus.REQUESTED_TO_JOIN_STAGE, viewer.stageStatus)

        hostLiveStream.acceptRequest(LiveStreamStageRequestPeer("viewer"))
        hostLiveStream.settle()
        viewer.acceptStageRequest()
        viewer.settle()
        assertEquals(StageStatus.ON_STAGE, viewer.stageStatus)
        assertEquals(listOf(LiveStreamStagePeer("viewer")), hostLiveStream.settle())

        viewer.leaveStage()
        // settle returns the stage peers, now empty.
        assertEquals(emptyList<LiveStreamStagePeer>(), viewer.settle())
        assertEquals(StageStatus.OFF_STAGE, viewer.stageStatus)
    }

    @Test
    fun `the host accepts and rejects stage requests`() {
        val first = DyteLiveStream(server.join("first"))
        val second = DyteLiveStream(server.join("second"))
        val asked = listOf(LiveStreamStageRequestPeer("first"), LiveStreamStageRequestPeer("second"))
        // Settling after each join fixes the order, first then second, that the lists below
        // expect.
        fun everyoneAsks() {
            first.joinStage()
            first.settle()
            second.joinStage()
            second.settle()
        }
        everyoneAsks()
        var loaded: List<LiveStreamStageRequestPeer>? = null
        // The callback result is read only after settle guarantees it ran.
        hostLiveStream.getStageRequestPeers { loaded = it }
        hostLiveStream.settle()
        assertEquals(asked, loaded)
        assertEquals(asked, hostLiveStream.stageRequestPeers)

        hostLiveStream.rejectRequest(asked[0])
        // The repeated reject is refused, as the single "first asked nothing" error counted below
        // shows.
        hostLiveStream.rejectRequest(asked[0])
        hostLiveStream.settle()
        assertEquals(asked.drop(1), hostLiveStream.stageRequestPeers)
        hostLiveStream.acceptRequest(asked[1])
        hostLiveStream.settle()
        assertEquals(emptyList<LiveStreamStageRequestPeer>(), hostLiveStream.stageRequestPeers)
        assertEquals(1, host.logs.count { it.logSeverity == LogSeverity.error && "first asked nothing" in it.message })

        everyoneAsks()
        hostLiveStream.rejectAllRequests()
        hostLiveStream.settle()
        assertEquals(emptyList<LiveStreamStageRequestPeer>(), hostLiveStream.stageRequestPeers)
        // After a reject-all, the viewer's accept is refused, and it keeps the last status it was
        // told, requested.
        first.acceptStageRequest()
        first.settle()
        assertEquals(StageStatus.REQUESTED_TO_JOIN_STAGE, first.stageStatus)

        everyoneAsks()
        // After accept-all, the same call succeeds and first comes on stage.
        hostLiveStream.acceptAllRequests()
        hostLiveStream.settle()
        assertEquals(emptyList<LiveStreamStageRequestPeer>(), hostLiveStream.stageRequestPeers)
        first.acceptStageRequest()
        first.settle()
        assertEquals(StageStatus.ON_STAGE, first.stageStatus)
    }
}
