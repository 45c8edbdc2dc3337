/*
 * Holds this user's stage status, set from server answers; starts off stage.
 */
package io.evbenor.core.controllers

class StageController {
    var stageStatus: StageStatus = StageStatus.OFF_STAGE
}
