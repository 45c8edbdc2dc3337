/*
 * Records the start and end times of traces from the platform clock, keeping one trace per id.
 */
package io.evbenor.core.observability

import io.evbenor.core.controllers.IControllerContainer

class DyteTracer(private val controllerContainer: IControllerContainer) : IDyteTracer {

    private val _traces = mutableListOf<DyteTrace>()
    override val traces: List<DyteTrace>
        get() = _traces

    private val currentTime: Long
        get() = controllerContainer.platformUtilsProvider.platformUtils.currentTime


    override fun startTrace(id: String) {
        // Duplicate ids are ignored, so restarting an id keeps its original start time.
        if (_traces.find { it.id == id } == null) {
            _traces.add(DyteTrace(id, currentTime))
        }
    }

    override fun endTrace(id: String) {
        val trace = _traces.find { it.id == id }
        // Unknown ids are ignored; ending twice overwrites the earlier end time.
        trace?.endedAt = currentTime
    }


}
