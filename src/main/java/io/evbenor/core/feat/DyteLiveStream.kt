package io.evbenor.core.feat

import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.LiveStreamStagePeer
import io.evbenor.core.controllers.LiveStreamStageRequestPeer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DyteLiveStream(private val controller: Controller) {
    /**
     * Every call below is launched on this one serial dispatcher, so requests run one at a time in
     * the order they were made, and a later call never overtakes an earlier one.
     */
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    /**
     * The callback runs on the serial dispatcher rather than the caller's, and only after the fetch
     * returns.
     */
    fun getStagePeers(onPeersLoaded: (List<LiveStreamStagePeer>) -> Unit) {
        serialScope.launch {
            val stagePeers = controller.liveStreamController.getStagePeers()
            onPeersLoaded(stagePeers)
        }
    }

    fun getStageRequestPeers(onPeersLoaded: (List<LiveStreamStageRequestPeer>) -> Unit) {
        serialScope.launch {
            val requestPeers = controller.liveStreamController.getStageRequests()
            onPeersLoaded(requestPeers)
        }
    }
    /**
     * Returns at once; the action runs later on the serial dispatcher.
     */
    fun start() {
        serialScope.launch {
            controller.liveStreamController.start()
        }
    }
    fun stop() {
        serialScope.launch {
            controller.liveStreamController.stop()
        }
    }

    /**
     * These getters read controller state directly, off the serial dispatcher, so they may not yet
     * reflect actions still queued.
     */
    val liveStreamUrl get() = controller.liveStreamController.livestreamData.liveStreamUrl
    val state get() = controller.liveStreamController.livestreamData.state
    val roomName get() = controller.metaController.meetingTitle
    val stageRequestPeers  get() = controller.liveStreamController.stageRequestPeers


    fun joinStage() {
        serialScope.launch {
            controller.liveStreamController.joinStage()
        }
    }

    fun withdrawRequestToJoin() {
        serialScope.launch {
            controller.liveStreamController.withdrawRequestToJoin()
        }
    }

     fun acceptStageRequest() {
        serialScope.launch {
            controller.liveStreamController.acceptJoinStage()
        }
    }

    fun leaveStage() {
        serialScope.launch {
            controller.liveStreamController.leaveStage()
        }
    }


    fun acceptAllRequests() {
        println("DyteMobileClient | DyteLiveStream acceptAllRequests ")
        serialScope.launch {
            controller.liveStreamController.acceptAllRequests()
        }
    }

    /**
     * Only the peer's userId is passed on.
     */
    fun acceptRequest(peer: LiveStreamStageRequestPeer) {
        println("DyteMobileClient | DyteLiveStream acceptRequest ")
        serialScope.launch {
            controller.liveStreamController.acceptRequest(peer.userId)
        }
    }

    fun rejectRequest(peer: LiveStreamStageRequestPeer) {
        println("DyteMobileClient | DyteLiveStream rejectRequest ")
        serialScope.launch {
            controller.liveStreamController.rejectRequest(peer.userId)
        }

    }

    fun rejectAllRequests() {
        println("DyteMobileClient | DyteLiveStream rejectAllRequests ")
        serialScope.launch {
            controller.liveStreamController.rejectAllRequests()
        }
    }

    val stageStatus get() = controller.stageController.stageStatus
}
