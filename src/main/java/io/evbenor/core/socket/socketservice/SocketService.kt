/*
 * Posts the payload to "/media/<event id>" on the IO dispatcher, keeping the blocking call off the
 * caller's thread; a null payload is sent as an empty body.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends one protobuf request to the media server and returns the bytes it answers with. */
internal class SocketService(private val apiClient: ApiClient) {
    suspend fun requestResponse(event: Int, payload: ByteArray?): ByteArray? = withContext(Dispatchers.IO) {
        apiClient.send("/media/$event", payload ?: ByteArray(0))
    }
}
