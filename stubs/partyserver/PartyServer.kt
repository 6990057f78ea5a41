/*
 * A stand-in for the party server, which can't be had here: a small working replacement with only
 * the endpoints the app calls (data/Directory.kt, data/PartyApi.kt, data/PartyStream.kt), speaking
 * the app's own JSON, plus the one way a guest page would put songs in. It keeps its parties in
 * memory and listens on 127.0.0.1 only. Start it with `main` (the port is its first argument or
 * -Dhw.port, 8099 unless given), or in-process with PartyServer(port).start().
 */
package partyserver

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.quabebex.housewarming.data.ActivityEntry
import dev.quabebex.housewarming.data.Genre
import dev.quabebex.housewarming.data.GenreList
import dev.quabebex.housewarming.data.JoinInfo
import dev.quabebex.housewarming.data.JoinResponse
import dev.quabebex.housewarming.data.Me
import dev.quabebex.housewarming.data.MediaItem
import dev.quabebex.housewarming.data.NowPlaying
import dev.quabebex.housewarming.data.PartyRef
import dev.quabebex.housewarming.data.PartySettings
import dev.quabebex.housewarming.data.QueueItemView
import dev.quabebex.housewarming.data.StateSnapshot
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A refusal, sent back as {"error": message} with [status]. */
private class Refused(val status: Int, message: String) : Exception(message)

private class Guest(val id: String, val nickname: String, val isHost: Boolean)

private class Party(val id: String, val name: String, val token: String) {
    val guests = mutableListOf<Guest>()
    val queue = mutableListOf<QueueItemView>()
    var nowPlaying = NowPlaying()
    var settings = PartySettings()
    val activity = ArrayDeque<ActivityEntry>()
    var closed = false
    var nextId = 1
    var fallbackTurn = 0

    /** One frame queue for each open event stream; an empty frame ends the stream. */
    val listeners = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
}

/** The server's catalogue: its genres, each with tracks the autopilot falls back on. */
private val GENRES = listOf(Genre(1, "Soul"), Genre(2, "Disco"), Genre(3, "House"))
private val FALLBACK = mapOf(
    1 to listOf(MediaItem(title = "Night Shift", subtitle = "The Fallbacks", durationS = 212)),
    2 to listOf(MediaItem(title = "Mirror Ball", subtitle = "Floor Fillers", durationS = 245)),
    3 to listOf(MediaItem(title = "Warehouse", subtitle = "Four on the Floor", durationS = 301)),
)

class PartyServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val parties = ConcurrentHashMap<String, Party>()
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val random = SecureRandom()

    val base: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): PartyServer {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        return this
    }

    fun stop() {
        parties.values.forEach { party -> party.listeners.forEach { it.offer("") } }
        http.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        try {
            val segs = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            when {
                segs == listOf("api", "parties") && ex.requestMethod == "POST" -> createParty(ex)
                segs.size >= 4 && segs[0] == "api" && segs[1] == "party" -> partyCall(ex, segs[2], segs.drop(3))
                else -> throw Refused(404, "Nothing here.")
            }
        } catch (refused: Refused) {
            send(ex, refused.status, obj("error" to refused.message.orEmpty()))
        } catch (bad: IllegalArgumentException) {
            send(ex, 400, obj("error" to "Bad request: ${bad.message}"))
        }
    }

    private fun createParty(ex: HttpExchange) {
        val name = body(ex)["name"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (name.isEmpty()) throw Refused(400, "A party needs a name.")
        val party = Party(token(6), name, token(16))
        parties[party.id] = party
        log(party, "created", "$name was created")
        send(ex, 201, obj("host_url" to "${origin(ex)}/h/${party.id}/${party.token}"))
    }

    private fun partyCall(ex: HttpExchange, id: String, rest: List<String>) {
        val party = parties[id] ?: throw Refused(404, "No such party.")
        val method = ex.requestMethod
        // The guest page's way in: join as a guest, then add songs. No host cookie.
        if (rest[0] == "guest") return guestCall(ex, party, rest.drop(1))
        val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
        if ("pq_h_${party.id}=${party.token}" !in cookie) throw Refused(403, "Only the host can do that.")
        if (party.closed) throw Refused(410, "This party has ended.")
        val call = rest.joinToString("/")
        when {
            method == "GET" && call == "state" -> send(ex, 200, json.encodeToString(StateSnapshot.serializer(), state(party)))
            method == "GET" && call == "events" -> stream(ex, party)
            method == "POST" && call == "join" -> {
                val nickname = body(ex)["nickname"]?.jsonPrimitive?.contentOrNull?.ifBlank { null } ?: "Host"
                val host = change(party) {
                    party.guests.firstOrNull { it.isHost }
                        ?: Guest(token(8), nickname, true).also { party.guests += it; log(party, "joined", "$nickname is hosting") }
                }
                send(ex, 200, json.encodeToString(JoinResponse.serializer(), JoinResponse(host.id, host.nickname, true)))
            }
            method == "GET" && call == "host/genres" -> send(ex, 200, json.encodeToString(GenreList.serializer(), GenreList(GENRES)))
            method == "GET" && call == "host/join-info" -> send(ex, 200, json.encodeToString(JoinInfo.serializer(), joinInfo(ex, party)))
            method == "GET" && call == "host/qr.png" -> sendPng(ex, qr(joinInfo(ex, party).guestUrl))
            method == "POST" && call == "host/start" -> act(ex, party) {
                if (party.nowPlaying.item == null) playNext(party) else party.nowPlaying = party.nowPlaying.copy(paused = false)
                log(party, "started", "The party started")
            }
            method == "POST" && call == "host/advance" -> act(ex, party) { playNext(party) }
            method == "POST" && call == "host/skip" -> act(ex, party) {
                party.nowPlaying.item?.let { log(party, "skipped", "Skipped ${it.item.title}") }
                playNext(party)
            }
            method == "POST" && call == "host/pause" -> {
                val paused = body(ex)["paused"]?.jsonPrimitive?.booleanOrNull ?: throw Refused(400, "paused must be true or false.")
                act(ex, party) { party.nowPlaying = party.nowPlaying.copy(paused = paused) }
            }
            method == "POST" && call == "host/error" -> {
                val body = body(ex)
                val queueId = body["queue_id"]?.jsonPrimitive?.contentOrNull ?: throw Refused(400, "queue_id is missing.")
                val code = body["code"]?.jsonPrimitive?.intOrNull ?: 0
                act(ex, party) { playbackError(party, queueId, code) }
            }
            method == "POST" && rest.size == 3 && rest[0] == "host" && rest[1] == "remove" -> act(ex, party) {
                val item = find(party, rest[2])
                party.queue.remove(item)
                log(party, "removed", "Removed ${item.item.title}")
            }
            method == "POST" && call == "host/close" -> {
                act(ex, party) {
                    party.closed = true
                    log(party, "closed", "The party ended")
                }
                party.listeners.forEach { it.offer("") }
            }
            method == "POST" && rest.size == 3 && rest[0] == "host" && rest[1] == "resolve" -> {
                val link = body(ex)["youtube"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                if (!link.startsWith("http://") && !link.startsWith("https://")) throw Refused(400, "That is not a link.")
                act(ex, party) {
                    val item = find(party, rest[2])
                    party.queue[party.queue.indexOf(item)] =
                        item.copy(item = item.item.copy(playUrl = link, resolveStatus = "resolved"))
                    log(party, "resolved", "${item.item.title} now plays from $link")
                }
            }
            method == "PATCH" && call == "host/settings" -> {
                val patch = body(ex)
                act(ex, party) {
                    val current = json.encodeToJsonElement(PartySettings.serializer(), party.settings).jsonObject
                    patch.keys.firstOrNull { it !in current }?.let { throw Refused(400, "No setting called $it.") }
                    party.settings = runCatching {
                        json.decodeFromJsonElement(PartySettings.serializer(), JsonObject(current + patch))
                    }.getOrElse { throw Refused(400, "Those settings don't fit.") }
                    log(party, "settings", "Settings changed: ${patch.keys.joinToString()}")
                }
            }
            else -> throw Refused(404, "Nothing here.")
        }
    }

    private fun guestCall(ex: HttpExchange, party: Party, rest: List<String>) {
        if (party.closed) throw Refused(410, "This party has ended.")
        when {
            ex.requestMethod == "POST" && rest.isEmpty() -> {
                val nickname = body(ex)["nickname"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                if (nickname.isEmpty()) throw Refused(400, "Pick a nickname.")
                val guest = change(party) {
                    Guest(token(8), nickname, false).also { party.guests += it; log(party, "joined", "$nickname joined") }
                }
                send(ex, 200, json.encodeToString(JoinResponse.serializer(), JoinResponse(guest.id, guest.nickname, false)))
            }
            ex.requestMethod == "POST" && rest.size == 2 && rest[1] == "add" -> {
                val guest = party.guests.firstOrNull { it.id == rest[0] } ?: throw Refused(404, "No such guest.")
                val body = body(ex)
                val title = body["title"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                if (title.isEmpty()) throw Refused(400, "A song needs a title.")
                val playUrl = body["play_url"]?.jsonPrimitive?.contentOrNull?.ifBlank { null }
                val item = change(party) {
                    QueueItemView(
                        id = "q${party.nextId++}",
                        item = MediaItem(
                            title = title,
                            subtitle = body["subtitle"]?.jsonPrimitive?.contentOrNull,
                            durationS = body["duration_s"]?.jsonPrimitive?.intOrNull ?: 0,
                            playUrl = playUrl,
                            resolveStatus = if (playUrl == null) "pending" else "resolved",
                        ),
                        addedBy = guest.id,
                        addedByNickname = guest.nickname,
                        addedAt = LocalTime.now().toString(),
                        votes = 1,
                        score = 1.0,
                    ).also {
                        party.queue += it
                        log(party, "added", "${guest.nickname} added $title")
                    }
                }
                send(ex, 200, obj("queue_id" to item.id))
            }
            else -> throw Refused(404, "Nothing here.")
        }
    }

    /** The next playable song by score, else a fallback track when allowed, else nothing. */
    private fun playNext(party: Party) {
        val next = party.queue.filter { it.item.isPlayable }.maxByOrNull { it.score }
        party.nowPlaying = when {
            next != null -> {
                party.queue.remove(next)
                NowPlaying(item = next)
            }
            party.settings.fallbackEnabled -> {
                val tracks = FALLBACK[party.settings.fallbackGenreId] ?: FALLBACK.getValue(GENRES.first().id)
                val track = tracks[party.fallbackTurn++ % tracks.size]
                val id = "f${party.nextId++}"
                NowPlaying(
                    item = QueueItemView(
                        id = id,
                        item = track.copy(playUrl = "$base/play/$id", resolveStatus = "resolved"),
                        addedByNickname = "autopilot",
                    ),
                    isFallback = true,
                )
            }
            else -> NowPlaying()
        }
        party.nowPlaying.item?.let { log(party, "playing", "Now playing ${it.item.title}") }
    }

    /** Marks the song as not playable; one that was playing goes back to the queue to be fixed. */
    private fun playbackError(party: Party, queueId: String, code: Int) {
        val playing = party.nowPlaying.item?.takeIf { it.id == queueId }
        val item = playing ?: find(party, queueId)
        val marked = item.copy(item = item.item.copy(resolveStatus = "unavailable"))
        log(party, "error", "${item.item.title} would not play (code $code)", bad = true)
        if (playing != null) {
            if (!party.nowPlaying.isFallback) party.queue += marked
            playNext(party)
        } else {
            party.queue[party.queue.indexOf(item)] = marked
        }
    }

    private fun find(party: Party, queueId: String) =
        party.queue.firstOrNull { it.id == queueId } ?: throw Refused(404, "No such song in the queue.")

    private fun state(party: Party): StateSnapshot = synchronized(party) {
        val host = party.guests.firstOrNull { it.isHost }
        val guests = party.guests.count { !it.isHost }
        val unplayable = party.queue.count { it.item.resolveStatus == "failed" || it.item.resolveStatus == "unavailable" }
        StateSnapshot(
            party = PartyRef(party.name),
            settings = party.settings,
            nowPlaying = party.nowPlaying,
            queue = party.queue.sortedByDescending { it.score },
            guestCount = guests,
            activeGuests = guests,
            me = host?.let { Me(it.id, it.nickname, true) },
            warnings = if (unplayable == 0) emptyList() else listOf(
                "$unplayable queued ${if (unplayable == 1) "song" else "songs"} can't be played. Fix them from the queue.",
            ),
            activity = party.activity.toList(),
        )
    }

    private fun joinInfo(ex: HttpExchange, party: Party) =
        JoinInfo(guestUrl = "${origin(ex)}/p/${party.id}", shortUrl = "${origin(ex)}/j/${party.id}")

    /** Links point back at the address the caller used, as a server behind its own name does. */
    private fun origin(ex: HttpExchange) = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: base

    /** Runs a change under the party's lock and tells every open stream the new state. */
    private fun <T> change(party: Party, block: () -> T): T {
        val result = synchronized(party) { block() }
        val frame = json.encodeToString(StateSnapshot.serializer(), state(party))
        party.listeners.forEach { it.offer(frame) }
        return result
    }

    private fun act(ex: HttpExchange, party: Party, block: () -> Unit) {
        change(party, block)
        send(ex, 200, "{}")
    }

    /** The state on connect and after every change, as server-sent events. */
    private fun stream(ex: HttpExchange, party: Party) {
        val frames = LinkedBlockingQueue<String>()
        frames.offer(json.encodeToString(StateSnapshot.serializer(), state(party)))
        party.listeners += frames
        ex.responseHeaders["Content-Type"] = "text/event-stream"
        ex.sendResponseHeaders(200, 0)
        try {
            while (true) {
                val frame = frames.take()
                if (frame.isEmpty()) break
                ex.responseBody.write("data: $frame\n\n".toByteArray())
                ex.responseBody.flush()
            }
        } catch (gone: IOException) {
            // The app hung up.
        } finally {
            party.listeners -= frames
        }
    }

    private fun log(party: Party, kind: String, text: String, bad: Boolean = false) {
        val at = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        party.activity.addFirst(ActivityEntry(at, kind, text, bad))
    }

    private fun body(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().decodeToString()
        return runCatching { json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject }
            .getOrElse { throw Refused(400, "The body is not a JSON object.") }
    }

    private fun obj(vararg pairs: Pair<String, String>) =
        JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) }).toString()

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json"
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sendPng(ex: HttpExchange, png: ByteArray) {
        ex.responseHeaders["Content-Type"] = "image/png"
        ex.sendResponseHeaders(200, png.size.toLong())
        ex.responseBody.write(png)
    }

    private fun qr(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun token(length: Int): String {
        val alphabet = "abcdefghijkmnopqrstuvwxyz23456789"
        return (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull() ?: System.getProperty("hw.port") ?: "8099"
    val server = PartyServer(port.toInt()).start()
    println("Party server listening on ${server.base}")
}
