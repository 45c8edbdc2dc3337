/*
 * Supplies the wall clock LoggerController reads to time-stamp each log entry.
 */
package io.evbenor.core.controllers

class PlatformUtilsProvider {
    val platformUtils = PlatformUtils()
}

class PlatformUtils {
    /** Milliseconds since the epoch. */
    val currentTime: Long
        get() = System.currentTimeMillis()
}
