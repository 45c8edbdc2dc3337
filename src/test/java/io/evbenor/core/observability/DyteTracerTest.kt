/*
 * Checks the tracer: starting the same id again keeps the first start time, ending an unknown id
 * changes nothing, and ending a known id stamps an end time later than its start.
 */
package io.evbenor.core.observability

import io.evbenor.core.controllers.Controller
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DyteTracerTest {
    @Test
    fun `a trace keeps its first start and takes its end, unknown ids do nothing`() {
        val tracer = DyteTracer(Controller("http://localhost:9", "host"))
        tracer.startTrace("join")
        val startedAt = tracer.traces.single().startedAt
        // The pause makes a second start differ in time, so an overwritten start time would show.
        Thread.sleep(5)
        tracer.startTrace("join")
        tracer.endTrace("unknown")
        assertEquals(listOf(DyteTrace("join", startedAt)), tracer.traces)

        tracer.endTrace("join")
        assertTrue(tracer.traces.single().endedAt > startedAt)
    }
}
