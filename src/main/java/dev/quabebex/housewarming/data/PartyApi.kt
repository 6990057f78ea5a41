/*
 * Host-side HTTP client for one party, building each URL from the session's base URL and party id
 * and sending blocking OkHttp calls on the IO dispatcher. Reads go through get, writes through
 * post, postUnit or patch, and every path reads the body first, throws ApiException on a non-2xx
 * status, and otherwise decodes the text with the shared Json instance. Write bodies are built as
 * JSON text by hand, with quote escaping any string values.
 */
package dev.quabebex.housewarming.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Authenticated host-side client. Every request carries the `pq_h_{party_id}`
 * host cookie.
 *
 * All request methods suspend and run on [Dispatchers.IO]. Failures throw [ApiException].
 */
class PartyApi(
    private val session: Session,
    private val client: OkHttpClient = defaultClient(),
) {
    /**
     * ignoreUnknownKeys lets decoding succeed when the server sends fields the data classes lack,
     * and isLenient accepts looser JSON syntax.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val jsonType = "application/json".toMediaType()

    private fun url(path: String) = "${session.baseUrl}/api/party/${session.partyId}$path"

    private fun auth(builder: Request.Builder): Request.Builder =
        builder.header("Cookie", "pq_h_${session.partyId}=${session.hostToken}")
            .header("Accept", "application/json")

    // ---- reads ----

    suspend fun state(): StateSnapshot = get("/state") { json.decodeFromString(it) }

    suspend fun genres(): List<Genre> =
        get("/host/genres") { json.decodeFromString<GenreList>(it).genres }

    suspend fun joinInfo(): JoinInfo = get("/host/join-info") { json.decodeFromString(it) }

    /** URL of the party's QR image; fetch it with [authHeader]. */
    fun qrUrl(): String = "${session.baseUrl}/api/party/${session.partyId}/host/qr.png"

    /**
     * Builds the same cookie that auth adds, returned as a name-value pair for requests made
     * outside this client, such as loading qrUrl.
     */
    fun authHeader(): Pair<String, String> =
        "Cookie" to "pq_h_${session.partyId}=${session.hostToken}"

    // ---- writes ----

    suspend fun join(nickname: String = "Host"): JoinResponse =
        post("/join", """{"nickname":${quote(nickname)}}""") { json.decodeFromString(it) }

    suspend fun start() = postUnit("/host/start")
    suspend fun advance() = postUnit("/host/advance")
    suspend fun skip() = postUnit("/host/skip")
    /**
     * The Boolean is written as a bare JSON literal, true or false.
     */
    suspend fun setPaused(paused: Boolean) = postUnit("/host/pause", """{"paused":$paused}""")
    suspend fun reportError(queueId: String, code: Int) =
        postUnit("/host/error", """{"queue_id":"$queueId","code":$code}""")
    /**
     * The queue id becomes a URL path segment, not a body field, so the body falls back to "{}".
     */
    suspend fun remove(queueId: String) = postUnit("/host/remove/$queueId")
    suspend fun close() = postUnit("/host/close")

    /** Resolve a queued item by hand with a YouTube link. */
    suspend fun resolveByHand(queueId: String, link: String) =
        postUnit("/host/resolve/$queueId", """{"youtube":${quote(link)}}""")

    /** Patch settings with any subset of keys. */
    suspend fun updateSettings(patch: Map<String, Any?>) {
        // Strings are quoted and everything else is written with toString, so a null value becomes
        // the literal null. For example, mapOf("volume" to 5, "name" to "x") gives
        // {"volume":5,"name":"x"}, and an empty map gives {}.
        val body = patch.entries.joinToString(",", "{", "}") { (k, v) ->
            val value = when (v) {
                is String -> quote(v)
                is Boolean -> v.toString()
                else -> v.toString()
            }
            "${quote(k)}:$value"
        }
        patch("/host/settings", body)
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled,
     * e.g. a"b becomes "a\"b".
     */
    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    // ---- plumbing ----

    private suspend fun <T> get(path: String, parse: (String) -> T): T = withContext(Dispatchers.IO) {
        // use closes the response, and the body is read before the status check so errorOf can
        // pull the server's message from it.
        client.newCall(auth(Request.Builder().url(url(path))).build()).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(errorOf(body, r.code), r.code)
            parse(body)
        }
    }

    private suspend fun patch(path: String, body: String) = withContext(Dispatchers.IO) {
        client.newCall(
            auth(Request.Builder().url(url(path))).patch(body.toRequestBody(jsonType)).build()
        ).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw ApiException(errorOf(text, r.code), r.code)
        }
    }

    /**
     * The empty lambda throws away the response text and returns Unit.
     */
    private suspend fun postUnit(path: String, body: String? = null) =
        post(path, body) { }

    private suspend fun <T> post(path: String, body: String?, parse: (String) -> T): T =
        withContext(Dispatchers.IO) {
            // A null body is sent as "{}", so every POST carries a JSON body.
            client.newCall(
                auth(Request.Builder().url(url(path))).post((body ?: "{}").toRequestBody(jsonType)).build()
            ).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) throw ApiException(errorOf(text, r.code), r.code)
                parse(text)
            }
        }

    /** Pulls the `error` field out of an error body, falling back to the status code. */
    private fun errorOf(body: String, status: Int): String =
        runCatching { json.parseToJsonElement(body).let { it as? JsonObject }
            ?.get("error")?.toString()?.trim('"') }
            .getOrNull() ?: "Request failed ($status)"

    companion object {
        /**
         * A read timeout of 0 disables the read timeout in OkHttp, so slow responses wait
         * indefinitely while connecting is capped at 10 seconds.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
