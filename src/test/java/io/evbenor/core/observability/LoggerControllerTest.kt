/*
 * Checks the logger held by a controller. Each trace call appends one log with the next id counted
 * from 0, its own severity, status NONE and a parseable time no earlier than the call. pushAllNow
 * sends the logs not yet pushed to the server in one request, tagged with the organization and
 * room from the join, and marks them PUSHED. The server is always stopped, even when an assertion
 * fails.
 */
package io.evbenor.core.observability

import io.evbenor.core.controllers.Controller
import io.evbenor.core.join
import io.evbenor.core.logs
import io.evbenor.core.startServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.Instant

class LoggerControllerTest {
    @Test
    fun `each trace call adds a log with the next id and its severity`() {
        val controller = Controller("http://localhost:9", "host")
        val before = System.currentTimeMillis()
        controller.logger.traceLog("a")
        controller.logger.traceWarning("b")
        controller.logger.traceError("c")
        assertEquals(listOf(0, 1, 2), controller.logs.map { it.id })
        assertEquals(listOf(LogSeverity.log, LogSeverity.warn, LogSeverity.error), controller.logs.map { it.logSeverity })
        assertEquals(setOf(LogStatus.NONE), controller.logs.map { it.status }.toSet())
        // Instant.parse accepts only ISO-8601 instants, so loggedAt must be in that form.
        assertEquals(true, Instant.parse(controller.logs[0].loggedAt).toEpochMilli() >= before)
    }

    @Test
    fun `pushAllNow sends the new logs once, with the organization and room`() {
        val server = startServer()
        try {
            val controller = server.join("host")
            controller.logger.traceLog("joined")
            controller.logger.traceError("camera failed")
            controller.logger.pushAllNow()
            // The second push must send nothing: the server is expected to hold exactly one
            // request.
            controller.logger.pushAllNow()

            val pushed = server.pushedLogs.single()
            assertEquals("org-7" to "town-hall", pushed.organizationId to pushed.roomName)
            assertEquals(listOf("joined", "camera failed"), pushed.logs.map { it.message })
            assertEquals(setOf(LogStatus.PUSHED), controller.logs.map { it.status }.toSet())
        } finally {
            server.stop()
        }
    }
}
