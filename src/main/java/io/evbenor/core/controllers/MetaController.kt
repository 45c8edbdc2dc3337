/*
 * Holds the meeting title, empty until Controller.init loads it.
 */
package io.evbenor.core.controllers

class MetaController {
    var meetingTitle: String = ""
}
