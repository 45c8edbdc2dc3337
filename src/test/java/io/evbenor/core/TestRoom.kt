/*
 * Test helpers to start a server for a fixed meeting, join it as an initialized Controller, read a
 * controller's logs, and wait on a live stream's queue.
 */
package io.evbenor.core

import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.LiveStreamStagePeer
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.network.models.MeetingData
import io.evbenor.core.observability.DyteLog
import io.evbenor.core.observability.LoggerController
import io.evbenor.server.MeetingServer
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

internal fun startServer() = MeetingServer(MeetingData("Town hall", "org-7", "town-hall"))

/**
 * Blocks until init finishes, so test fields can join without a coroutine.
 */
internal fun MeetingServer.join(userId: String) = Controller(url, userId).also { runBlocking { it.init() } }

internal val Controller.logs: List<DyteLog>
    get() = (logger as LoggerController).logs

/** Waits until every call queued before it ran, and returns who is on stage. */
internal fun DyteLiveStream.settle(): List<LiveStreamStagePeer> {
    val peers = CompletableFuture<List<LiveStreamStagePeer>>()
    getStagePeers { peers.complete(it) }
    // Throws TimeoutException after 10 seconds, failing the test rather than hanging it.
    return peers.get(10, TimeUnit.SECONDS)
}
