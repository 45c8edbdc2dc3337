/*
 * Recording lifecycle states, from idle through starting and recording to stopping.
 */
package io.evbenor.core.controllers

enum class DyteRecordingState {
    IDLE,
    STARTING,
    RECORDING,
    STOPPING,
}
