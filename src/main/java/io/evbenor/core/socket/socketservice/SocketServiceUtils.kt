/*
 * Media request kinds; SocketService puts the id into the request path.
 */
package io.evbenor.core.socket.socketservice

object SocketServiceUtils {
    enum class MediaEvent(val id: Int) {
        CREATE_WEBRTC_TRANSPORT(1),
        PRODUCE(2),
        CONSUME(3),
        RENEGOTIATE_SESSION(4),
    }
}
