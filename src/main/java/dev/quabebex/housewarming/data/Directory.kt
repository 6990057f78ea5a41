package dev.quabebex.housewarming.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Party calls against an instance's `/api/parties` endpoint.
 */
object Directory {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val jsonType = "application/json".toMediaType()

    /**
     * Create a party hosted at [base], returning the session parsed from
     * the host link the server sends back. Throws [ApiException] when the
     * instance declines it.
     */
    suspend fun createParty(
        base: String,
        name: String,
        client: OkHttpClient = PartyApi.defaultClient(),
    ): Session = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${base.trimEnd('/')}/api/parties")
            .header("Accept", "application/json")
            .post("""{"name":${quote(name)}}""".toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(errorOf(text, response.code), response.code)
            val hostUrl = runCatching {
                (json.parseToJsonElement(text) as? JsonObject)
                    ?.get("host_url")?.toString()?.trim('"')
            }.getOrNull()
            hostUrl?.let { Session.parse(it) }
                ?: throw ApiException("The server did not send back a host link.", response.code)
        }
    }

    /** Wraps [s] in quotes, escaping backslashes and quotes. */
    private fun quote(s: String): String {
        val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"$escaped\""
    }

    /** The server's `error` message out of an error body, or a generic one with the status. */
    private fun errorOf(body: String, status: Int): String =
        runCatching {
            (json.parseToJsonElement(body) as? JsonObject)
                ?.get("error")?.toString()?.trim('"')
        }.getOrNull() ?: "Could not reach the server ($status)"
}
