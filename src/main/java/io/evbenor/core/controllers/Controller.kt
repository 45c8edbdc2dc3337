/*
 * Builds one user's session on a shared ApiClient that names the user in every request, with the
 * logger, stage, live-stream and media parts on top. init must run before the rest is used: it
 * loads the title, the organization and room the logger attaches to pushed logs, and the current
 * stream data, then creates the transports that produce and consume need.
 */
package io.evbenor.core.controllers

import io.evbenor.core.media.DyteHive
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.models.ActiveLiveStreamResponse
import io.evbenor.core.network.models.MeetingData
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.observability.LoggerController
import io.evbenor.core.socket.socketservice.SocketService

/** Creates and holds the parts of one user's session in the meeting served at [baseUrl]. */
class Controller(baseUrl: String, userId: String) : IControllerContainer {
    override val platformUtilsProvider = PlatformUtilsProvider()
    private val apiClient = ApiClient(baseUrl, userId)

    val logger: ILoggerController = LoggerController(this, apiClient)
    val metaController = MetaController()
    val stageController = StageController()
    internal val liveStreamController = LiveStreamController(this, apiClient)
    internal val hive = DyteHive(logger, SocketService(apiClient))

    suspend fun init() {
        val meeting = apiClient.get<MeetingData>("/meeting")
        metaController.meetingTitle = meeting.title
        logger.setPostInitInfo(meeting.organizationId, meeting.roomName)
        liveStreamController.livestreamData = apiClient.get<ActiveLiveStreamResponse>("/livestream").data
        hive.createTransports()
    }
}
