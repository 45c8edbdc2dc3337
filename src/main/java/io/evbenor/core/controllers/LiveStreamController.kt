/*
 * Turns live-stream and stage actions into blocking requests and keeps the answers. Stream data
 * and pending stage requests stay here; this user's stage status goes to the Controller's
 * StageController. Every call goes through request, so an IOException becomes a logged error and a
 * null that each update ignores. ApiClient throws that IOException for any status of 300 or more.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.models.ActiveLiveStreamResponse
import io.evbenor.core.network.models.LiveStreamData
import io.evbenor.core.network.models.LiveStreamState
import kotlinx.serialization.json.Json
import java.io.IOException

/**
 * Each call is one request to the server. A refused request is logged as an error and leaves the
 * state as it was.
 */
internal class LiveStreamController(private val controller: Controller, private val apiClient: ApiClient) {
    /**
     * Offline with no URL until Controller.init stores what the server reports.
     */
    var livestreamData = LiveStreamData(null, LiveStreamState.OFFLINE)

    /** The server answers every change to the requests with the requests that remain. */
    var stageRequestPeers: List<LiveStreamStageRequestPeer> = emptyList()
        private set

    fun start() = updateLiveStream("/livestream/start")
    fun stop() = updateLiveStream("/livestream/stop")

    /**
     * Unlike the request calls, a failure here yields an empty list, the same as an empty stage.
     */
    fun getStagePeers(): List<LiveStreamStagePeer> =
        request { apiClient.get<List<LiveStreamStagePeer>>("/stage/peers") } ?: emptyList()

    fun getStageRequests() = updateRequests { apiClient.get("/stage/requests") }
    fun acceptRequest(userId: String) = updateRequests { apiClient.post("/stage/requests/accept", peer(userId)) }
    fun rejectRequest(userId: String) = updateRequests { apiClient.post("/stage/requests/reject", peer(userId)) }
    fun acceptAllRequests() = updateRequests { apiClient.post("/stage/requests/accept-all") }
    fun rejectAllRequests() = updateRequests { apiClient.post("/stage/requests/reject-all") }

    fun joinStage() = updateStageStatus("/stage/join")
    fun withdrawRequestToJoin() = updateStageStatus("/stage/withdraw")
    fun acceptJoinStage() = updateStageStatus("/stage/accept")
    fun leaveStage() = updateStageStatus("/stage/leave")

    private fun updateLiveStream(path: String) {
        request { apiClient.post<ActiveLiveStreamResponse>(path) }?.let { livestreamData = it.data }
    }

    /**
     * Returns the stored list even on failure, so a refused reject hands back the requests from
     * before.
     */
    private fun updateRequests(call: () -> List<LiveStreamStageRequestPeer>): List<LiveStreamStageRequestPeer> {
        request(call)?.let { stageRequestPeers = it }
        return stageRequestPeers
    }

    private fun updateStageStatus(path: String) {
        request { apiClient.post<StageStatus>(path) }?.let { controller.stageController.stageStatus = it }
    }

    /**
     * Encodes a body such as {"userId":"viewer"}.
     */
    private fun peer(userId: String) = Json.encodeToString(LiveStreamStageRequestPeer(userId))

    /**
     * Only IOException is caught; other exceptions, such as a decoding error, reach the caller.
     */
    private fun <T> request(call: () -> T): T? =
        try {
            call()
        } catch (err: IOException) {
            controller.logger.traceError("LiveStreamController: ${err.message}")
            null
        }
}
