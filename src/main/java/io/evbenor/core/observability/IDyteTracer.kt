/*
 * Contract for starting and ending named traces and reading them back.
 */
package io.evbenor.core.observability

interface IDyteTracer {
    val traces: List<DyteTrace>

    fun startTrace(id: String)
    fun endTrace(id: String)
}
