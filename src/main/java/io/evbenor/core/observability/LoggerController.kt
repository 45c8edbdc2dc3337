/*
 * Keeps log entries in memory, each numbered by its position and stamped from the container's
 * clock. It pushes the unsent ones to "/logs" with the organization and room given after init.
 * Every list access holds the lock on _logs, and a push marks its batch PROCESSIGN while sending,
 * so a concurrent push skips those entries.
 */
package io.evbenor.core.observability

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.models.LogsRequest
import kotlinx.serialization.json.Json
import java.io.IOException
import java.time.Instant

internal class LoggerController(
    private val controllerContainer: IControllerContainer,
    private val apiClient: ApiClient
) : ILoggerController {

    private val _logs = mutableListOf<DyteLog>()
    val logs: List<DyteLog>
        get() = synchronized(_logs) { _logs.toList() }

    private var organizationId = ""
    private var roomName = ""

    override fun traceLog(message: String) = addLog(message, LogSeverity.log)
    override fun traceWarning(message: String) = addLog(message, LogSeverity.warn)
    override fun traceError(message: String) = addLog(message, LogSeverity.error)

    override fun setPostInitInfo(organizationId: String, roomName: String) {
        this.organizationId = organizationId
        this.roomName = roomName
    }

    /** Sends every log not pushed yet; a refused push leaves them to be sent again. */
    override fun pushAllNow() {
        val pending = synchronized(_logs) {
            _logs.filter { it.status == LogStatus.NONE }.onEach { it.status = LogStatus.PROCESSIGN }
        }
        if (pending.isEmpty()) return
        val newStatus = try {
            // Sent outside the lock, so logging is not held up by the network call.
            apiClient.send("/logs", Json.encodeToString(LogsRequest(organizationId, roomName, pending)).encodeToByteArray())
            LogStatus.PUSHED
        } catch (err: IOException) {
            LogStatus.NONE
        }
        synchronized(_logs) { pending.forEach { it.status = newStatus } }
    }

    private fun addLog(message: String, severity: LogSeverity) {
        val loggedAt = Instant.ofEpochMilli(controllerContainer.platformUtilsProvider.platformUtils.currentTime)
        synchronized(_logs) {
            // The id equals the index: the first entry gets 0, the second 1, and entries are never
            // removed.
            _logs.add(DyteLog(_logs.size, message, loggedAt.toString(), LogStatus.NONE, severity))
        }
    }
}
