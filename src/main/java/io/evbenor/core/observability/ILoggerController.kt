/*
 * Logging contract with three severity levels, post-init context, and an immediate push.
 */
package io.evbenor.core.observability

interface ILoggerController {
    fun traceLog(message: String)
    fun traceWarning(message: String)
    fun traceError(message: String)

    fun setPostInitInfo(organizationId: String, roomName: String)
    fun pushAllNow()
}
