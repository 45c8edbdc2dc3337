// Stand-in for the maker's WebRTC wrapper (a media engine): only the types the core names, no media.
package io.evbenor.webrtc

enum class SessionDescriptionType { Offer, Pranswer, Answer, Rollback }

enum class MediaStreamTrackKind { Audio, Video }

data class SessionDescription(val type: SessionDescriptionType, val sdp: String)

data class IceCandidate(val candidate: String)

/** Keeps what was sent, in order, in place of a peer. */
class DataChannel(val label: String) {
    val sent = mutableListOf<ByteArray>()

    fun send(data: ByteArray) {
        sent.add(data)
    }
}
