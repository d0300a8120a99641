package com.belneto.whatsappcompanion

import com.belneto.whatsappcompanion.stub.BackendStub
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.json.JSONObject

/** The backend stand-in, started on a free loopback port for one test class. */
class StubBackend(seed: JSONObject = JSONObject()) : AutoCloseable {
    val stub = BackendStub(0, seed).also { it.start() }
    val baseUrl: String get() = stub.baseUrl

    /** Posts [body] to a stand-in path without a key (sign-in and `/stub` control calls). */
    fun post(path: String, body: JSONObject = JSONObject()): JSONObject {
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        check(response.statusCode() in 200..299) { "HTTP ${response.statusCode()}: ${response.body()}" }
        return if (response.body().isBlank()) JSONObject() else JSONObject(response.body())
    }

    /** Signs [floreId] in with its password and returns the session's config. */
    fun signIn(floreId: String, password: String): AuthConfig =
        AuthConfig(baseUrl, post("/v1/auth/login", JSONObject().put("flore_id", floreId).put("password", password)).getString("api_key"))

    override fun close() = stub.stop()
}
