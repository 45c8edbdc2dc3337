/*
 * Walks one run through a local MeetingServer: a host and a viewer join, and the host starts and
 * stops the live stream. The viewer is then taken on and off stage, media is produced, consumed
 * and closed, and the host's logs are pushed. Each DyteLiveStream action is followed by
 * stagePeers, so the state printed next already reflects it.
 */
package io.evbenor.example

import io.evbenor.core.controllers.Controller
import io.evbenor.core.controllers.LiveStreamStageRequestPeer
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.network.models.MeetingData
import io.evbenor.core.observability.DyteTracer
import io.evbenor.core.observability.LoggerController
import io.evbenor.server.MeetingServer
import io.evbenor.webrtc.MediaStreamTrackKind
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Queued calls run in order, so the answer to these also means every earlier call is done. */
suspend fun DyteLiveStream.stagePeers() = suspendCoroutine { done -> getStagePeers { done.resume(it) } }
/**
 * Turns the callback of getStageRequestPeers into a suspending call, like stagePeers.
 */
suspend fun DyteLiveStream.stageRequests() = suspendCoroutine { done -> getStageRequestPeers { done.resume(it) } }

fun main() = runBlocking {
    val server = MeetingServer(MeetingData("Design review", "org-1", "design-review"))
    // init has to finish before any use: it loads the stream state and creates the transports that
    // produce and consume need.
    val host = Controller(server.url, "host").apply { init() }
    val viewer = Controller(server.url, "viewer").apply { init() }
    val hostStream = DyteLiveStream(host)
    val viewerStream = DyteLiveStream(viewer)
    val tracer = DyteTracer(host)
    tracer.startTrace("tour")

    hostStream.start()
    hostStream.stagePeers()
    println("Live stream: ${hostStream.state} at ${hostStream.liveStreamUrl} for room ${hostStream.roomName}")
    hostStream.stop()
    hostStream.stagePeers()
    println("After stop: ${hostStream.state}")

    viewerStream.joinStage()
    viewerStream.stagePeers()
    println("Viewer asked to join: ${viewerStream.stageStatus}")
    val requests = hostStream.stageRequests()
    println("Host sees requests from: ${requests.map { it.userId }}")
    // single throws unless exactly one request is pending; only the viewer asked.
    hostStream.acceptRequest(requests.single())
    // Nobody by that id asked, so the server refuses, and the failure lands in the host's log,
    // which is read below.
    hostStream.rejectRequest(LiveStreamStageRequestPeer("nobody"))
    hostStream.stagePeers()
    println("Rejecting a user who asked nothing was refused: ${(host.logger as LoggerController).logs.last().message}")
    // Called after the host's accept, this moves the viewer on stage; before that accept, the
    // status stays requested.
    viewerStream.acceptStageRequest()
    viewerStream.stagePeers()
    println("Viewer after the host accepted: ${viewerStream.stageStatus}")
    println("On stage: ${hostStream.stagePeers().map { it.userId }}")
    viewerStream.leaveStage()
    viewerStream.stagePeers()
    println("Viewer after leaving: ${viewerStream.stageStatus}")

    val producer = host.hive.produce(MediaStreamTrackKind.Audio, paused = false)
    println("Host produces ${producer.kind} as ${producer.id} on transport ${host.hive._sendTransport?.serverId}")
    val consumer = viewer.hive.consume(producer.id, "host")
    println("Viewer consumes it: $consumer")
    viewer.hive.close()
    println("Viewer's transports after close: ${viewer.hive._sendTransport} ${viewer.hive._recvTransport}")

    tracer.endTrace("tour")
    println("Trace: ${tracer.traces.single().let { "${it.id} took ${it.endedAt - it.startedAt} ms" }}")
    host.logger.pushAllNow()
    println("Server holds ${server.pushedLogs.sumOf { it.logs.size }} of the host's logs for ${server.pushedLogs.map { it.organizationId }}")
    server.stop()
}
