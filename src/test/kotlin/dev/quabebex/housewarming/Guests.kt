/*
 * Acts in place of the guests' phones. Each add posts a join with the nickname, then posts the
 * song under the returned guest id, and returns the new queue id. state reads the party through
 * the app's own PartyApi with the host session.
 */
package dev.quabebex.housewarming

import dev.quabebex.housewarming.data.PartyApi
import dev.quabebex.housewarming.data.Session
import dev.quabebex.housewarming.data.StateSnapshot
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The guests of a party on the party server replacement, joining and adding songs as its guest page would. */
class Guests(private val session: Session) {
    private val client = OkHttpClient()

    fun add(nickname: String, title: String, subtitle: String, durationS: Int, playUrl: String?): String {
        val guest = post("guest", buildJsonObject { put("nickname", JsonPrimitive(nickname)) })["guest_id"]
        return post("guest/$guest/add", buildJsonObject {
            put("title", JsonPrimitive(title))
            put("subtitle", JsonPrimitive(subtitle))
            put("duration_s", JsonPrimitive(durationS))
            // A null playUrl becomes a JSON null, which the host tests use for a song that has no
            // video yet.
            put("play_url", JsonPrimitive(playUrl))
        })["queue_id"]!!
    }

    /** The party's state, as its host reads it. */
    fun state(): StateSnapshot = runBlocking { PartyApi(session).state() }

    /**
     * The body is sent as its toString(), which for a JsonObject is its JSON text. Every value in
     * the JSON answer is read as a primitive's content, so a nested object or array in the answer
     * throws.
     */
    private fun post(path: String, body: Any): Map<String, String> {
        val request = Request.Builder()
            .url("${session.baseUrl}/api/party/${session.partyId}/$path")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val json = Json.parseToJsonElement(response.body!!.string()).jsonObject
            return json.mapValues { it.value.jsonPrimitive.content }
        }
    }
}
