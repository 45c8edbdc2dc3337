/*
 * Declares the closed set of meeting events as one sealed hierarchy. Events with no data are
 * singleton objects, and events with data are classes that hold the affected participant, message,
 * exception, status or count. Because the hierarchy is sealed, a `when` over a DyteEventType can
 * cover every case without an else branch. When such a `when` is used as an expression, adding a
 * case stops it compiling until the new case is handled.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.models.WaitListStatus
import kotlinx.serialization.json.JsonObject

/**
 * Being sealed and internal, every subtype must be declared in this module, so the set of cases
 * below is complete for exhaustive matching.
 */
internal sealed class DyteEventType {

    /**
     * Object cases are singletons, so they can be matched with either `is` or `==`.
     */
    object OnMeetingRoomInitStarted : DyteEventType()

    object OnMeetingRoomInitCompleted : DyteEventType()

    /**
     * Class cases are plain classes, not data classes, so two events built with the same payload
     * are not equal; match them with `is` and then read the field.
     */
    class OnMeetingRoomInitFailed(val exception: Exception) : DyteEventType()

    object OnMeetingRoomLeave : DyteEventType()

    object OnMeetingRoomLeaveStarted : DyteEventType()

    object OnMeetingRoomDisconnected : DyteEventType()

    object OnMeetingRoomJoinStarted : DyteEventType()

    class OnMeetingRoomJoined(val participant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()

    object OnMeetingRoomJoinedWithoutCameraPermission : DyteEventType()

    object OnMeetingRoomJoinedWithoutMicPermission : DyteEventType()

    /**
     * isReconnected defaults to false, so callers that omit it report an ordinary state change;
     * state is a free String that nothing here validates.
     */
    class OnMeetingStateChanged(val state: String, val isReconnected: Boolean = false) :
        DyteEventType()

    class OnPeerJoin(val participant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnPeerLeft(val participant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    /**
     * Screen-share events carry DyteScreenShareMeetingParticipant rather than the
     * joined-participant type used by join, leave and pin events.
     */
    class OnPeerScreenShareStarted(val participant: DyteScreenShareMeetingParticipant) :
        DyteEventType()

    class OnPeerScreenShareEnded(val participant: DyteScreenShareMeetingParticipant) :
        DyteEventType()

    /**
     * Audio and video updates carry the broader DyteMeetingParticipant type.
     */
    class OnPeerAudioUpdate(val participant: DyteMeetingParticipant) :
        DyteEventType()

    class OnPeerVideoUpdate(val participant: DyteMeetingParticipant) :
        DyteEventType()

    class OnPeerPinned(val participant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnPeerUnpinned(val participant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnPeerUpdate(val participant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    class OnActiveParticipantsChanged(val activeParticipants: List<DyteJoinedMeetingParticipant>) :
        DyteEventType()

    /**
     * Despite the field name, this holds a DyteRoomParticipants value, not a single participant.
     */
    class OnParticipantsUpdate(val participant: DyteRoomParticipants) :
        DyteEventType()

    /**
     * The four waitlist events share one payload type, so only the subclass tells them apart.
     */
    class OnWaitListPeerJoined(val participant: DyteWaitlistedParticipant) :
        DyteEventType()

    class OnWaitListPeerAccepted(val participant: DyteWaitlistedParticipant) :
        DyteEventType()

    class OnWaitListPeerRejected(val participant: DyteWaitlistedParticipant) :
        DyteEventType()

    class OnWaitListPeerClosed(val participant: DyteWaitlistedParticipant) :
        DyteEventType()

    class OnSelfWaitListStatusUpdate(val status: WaitListStatus) :
        DyteEventType()

    /**
     * StageStatus has no import, so it resolves from this same package.
     */
    class OnSelfStageStatusUpdate(val status: StageStatus) :
        DyteEventType()

    /**
     * These self events carry no payload, so any detail a handler needs must come from outside the
     * event.
     */
    object OnSelfAudioUpdate : DyteEventType()

    object OnSelfVideoUpdate : DyteEventType()

    object OnSelfUpdate : DyteEventType()

    class OnActiveSpeakerChanged(val participant: DyteJoinedMeetingParticipant) :
        DyteEventType()

    object OnNoActiveSpeaker : DyteEventType()

    object OnAudioDevicesChanged : DyteEventType()

    class OnProximityChanged(val isNear: Boolean) : DyteEventType()

    object OnMeetingRecordingStarted : DyteEventType()

    object OnMeetingRecordingStopped : DyteEventType()

    class OnMeetingRecordingError(val error: Exception) : DyteEventType()

    /**
     * DyteRecordingState also resolves from this package.
     */
    class OnMeetingRecordingStateUpdate(val state: DyteRecordingState) : DyteEventType()

    class OnMeetingPollsReceived(val polls: List<DytePollMessage>) : DyteEventType()

    class OnNewMeetingPollReceived(val poll: DytePollMessage) :
        DyteEventType()

    class OnMeetingMessagesReceived(val messages: List<DyteChatMessage>) : DyteEventType()

    class OnNewMeetingMessageReceived(val message: DyteChatMessage) :
        DyteEventType()

    /**
     * The camera messages are nullable, while the microphone messages below are non-null Strings.
     */
    class OnCameraError(val message: String?) : DyteEventType()

    object OnCameraDisconnected : DyteEventType()

    class OnCameraFreezed(val message: String?) : DyteEventType()

    class OnCameraOpening(val message: String?) : DyteEventType()

    object OnFirstFrameAvailable : DyteEventType()

    object OnCameraClosed : DyteEventType()

    class OnMicrophoneInitError(val message: String) : DyteEventType()

    class OnMicrophoneStartError(val message: String) : DyteEventType()

    class OnMicrophoneError(val message: String) : DyteEventType()

    object OnHostKicked : DyteEventType()

    class OnPluginEnabled(val plugin: DytePlugin) : DyteEventType()

    class OnPluginDisabled(val plugin: DytePlugin) : DyteEventType()

    /**
     * Unlike the other plugin events, which carry a DytePlugin, this one carries a raw kotlinx
     * JsonObject.
     */
    class OnPluginMessage(val message: JsonObject) : DyteEventType()

    class OnPluginFileRequest(val plugin: DytePlugin) : DyteEventType()

    object OnWebinarPresentRequest : DyteEventType()

    object OnWebinarStoppedPresenting : DyteEventType()

    object OnWebinarStartedPresenting : DyteEventType()

    /**
     * The five present-request events all wrap a RequestToPresentParticipant and differ only by
     * subclass.
     */
    class OnWebinarPresentRequestAdded(val presentParticipant: RequestToPresentParticipant) :
        DyteEventType()

    class OnWebinarPresentRequestClosed(val presentParticipant: RequestToPresentParticipant) :
        DyteEventType()

    class OnWebinarPresentRequestAccepted(val presentParticipant: RequestToPresentParticipant) :
        DyteEventType()

    class OnWebinarPresentRequestRejected(val presentParticipant: RequestToPresentParticipant) :
        DyteEventType()

    class OnWebinarPresentRequestWithdrawn(val presentParticipant: RequestToPresentParticipant) :
        DyteEventType()

    object OnLiveStreamStarting : DyteEventType()
    object OnLiveStreamStarted : DyteEventType()
    object OnLiveStreamEnding : DyteEventType()
    object OnLiveStreamEnded : DyteEventType()
    /**
     * Unlike OnMeetingRecordingError, this error case carries no exception.
     */
    object OnLiveStreamErrored : DyteEventType()
    /**
     * Counts are plain Ints, and no range is enforced here.
     */
    class OnViewerCountUpdated(val count: Int) : DyteEventType()
    class OnStageCountUpdated(val count: Int) : DyteEventType()
    class OnLiveStreamStageRequestsUpdated(val requests: List<LiveStreamStageRequestPeer>) :
        DyteEventType()

    object OnLivestreamUpdate : DyteEventType()
    object OnMetaUpdate : DyteEventType()

    /**
     * These connection-state objects are separate cases from OnMeetingRoomDisconnected and the
     * join events above, so a handler must match each one by itself.
     */
    object OnConnectingToMeetingRoom : DyteEventType()
    object OnConnectedToMeetingRoom : DyteEventType()
    object OnDisconnectedFromMeetingRoom : DyteEventType()
    object OnMeetingRoomConnectionFailed : DyteEventType()
    object OnReconnectingToMeetingRoom : DyteEventType()
    object OnReconnectedToMeetingRoom : DyteEventType()
    object OnMeetingRoomReconnectionFailed : DyteEventType()

    /**
     * The room message is delivered as an unparsed String.
     */
    class OnRoomMessage(val message: String) : DyteEventType()
}
