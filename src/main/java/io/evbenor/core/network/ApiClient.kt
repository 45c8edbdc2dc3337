/*
 * Performs blocking HTTP calls to the meeting server and decodes JSON answers. get and post are
 * inline and reified, so the answer type comes from the call site.
 */
package io.evbenor.core.network

import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * One request to the meeting server, the user named in the "X-User-Id" header. A body makes it a
 * POST. An HTTP error status is thrown as an IOException carrying the server's message.
 */
internal class ApiClient(private val baseUrl: String, private val userId: String) {
    private val httpClient = HttpClient.newHttpClient()

    fun send(path: String, body: ByteArray? = null): ByteArray {
        val request = HttpRequest.newBuilder(URI(baseUrl + path))
            .header("X-User-Id", userId)
            .apply { if (body != null) POST(HttpRequest.BodyPublishers.ofByteArray(body)) }
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
        // Redirects count as failures too, since any status from 300 up throws.
        if (response.statusCode() >= 300) {
            throw IOException("$path: HTTP ${response.statusCode()} ${response.body().decodeToString()}")
        }
        return response.body()
    }

    inline fun <reified T> get(path: String): T = Json.decodeFromString(send(path).decodeToString())

    /**
     * The default empty body still makes this a POST, as send only checks for null.
     */
    inline fun <reified T> post(path: String, body: String = ""): T =
        Json.decodeFromString(send(path, body.encodeToByteArray()).decodeToString())
}
