/*
 * Keeps a live copy of the party state from a server-sent event stream, and falls back to periodic
 * polling when the stream keeps failing. start opens the stream. Each decoded event or successful
 * poll replaces the value in the state flow, while the connection flow reports CONNECTING, LIVE,
 * POLLING or OFFLINE. A failure counter, shared by the listener callbacks, sets the reconnect
 * delay and decides when polling begins; it resets when a stream opens or an event arrives. stop
 * sets a flag that connect, the failure handler and the poll loop check, so pending reconnects and
 * polling end.
 */
package dev.quabebex.housewarming.data

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import kotlin.math.min
import kotlin.math.pow

/**
 * Client for `GET /api/party/<id>/events`: server-sent events carrying the public state.
 *
 * Reliability policy:
 *  - connect immediately and publish every decoded event as the current state;
 *  - on connection failure back off the reconnect (2s doubling, capped at 30s); after three
 *    consecutive failures also poll the state every 5s. Polling stops once a stream opens
 *    or delivers an event.
 */
class PartyStream(
    private val session: Session,
    private val api: PartyApi,
    private val scope: CoroutineScope,
    private val client: OkHttpClient = PartyApi.defaultClient(),
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Null until the first event or poll succeeds; each success replaces the whole snapshot.
     */
    private val _state = MutableStateFlow<StateSnapshot?>(null)
    val state: StateFlow<StateSnapshot?> = _state

    private val _connection = MutableStateFlow(Connection.CONNECTING)
    val connection: StateFlow<Connection> = _connection

    private var source: EventSource? = null
    private var pollJob: Job? = null
    private var retryJob: Job? = null
    /**
     * Counts consecutive stream failures since the last open or event, and drives both the backoff
     * exponent and the threshold for polling.
     */
    private var failures = 0
    private var stopped = false

    fun start() {
        stopped = false
        connect()
    }

    fun stop() {
        stopped = true
        source?.cancel()
        source = null
        pollJob?.cancel()
        retryJob?.cancel()
    }

    /** Force a one-shot fetch of the state. */
    fun refresh() {
        scope.launch { pollOnce() }
    }

    private fun connect() {
        if (stopped) return
        // After a failure the previous status, such as POLLING, is kept rather than reset to
        // CONNECTING on every retry.
        _connection.value = if (failures == 0) Connection.CONNECTING else _connection.value
        val request = Request.Builder()
            .url("${session.baseUrl}/api/party/${session.partyId}/events")
            .header("Cookie", "pq_h_${session.partyId}=${session.hostToken}")
            .header("Accept", "text/event-stream")
            .build()

        source = EventSources.createFactory(client).newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                failures = 0
                stopPolling() // stop polling only once we actually have a stream
                _connection.value = Connection.LIVE
            }

            override fun onEvent(
                eventSource: EventSource, id: String?, type: String?, data: String,
            ) {
                failures = 0
                stopPolling()
                _connection.value = Connection.LIVE
                // A frame that fails to decode is logged and dropped, so the previous state stays
                // in place while the connection is still reported as live.
                runCatching { json.decodeFromString(StateSnapshot.serializer(), data) }
                    .onSuccess { _state.value = it }
                    .onFailure { Log.w(TAG, "bad frame: ${it.message}") }
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                eventSource.cancel()
                source = null
                if (stopped) return
                failures++
                if (failures >= 3) startPolling()
                // The exponent is capped at 5. Failures 1 to 4 give 2000, 4000, 8000 and 16000 ms,
                // and any count of 5 or more gives 32000, which is clamped to 30000.
                val backoffMs = min(30000.0, 1000.0 * 2.0.pow(min(failures, 5))).toLong()
                Log.i(TAG, "stream failed ($failures), retrying in ${backoffMs}ms")
                // Cancelling an earlier pending retry keeps at most one reconnect scheduled.
                retryJob?.cancel()
                retryJob = scope.launch {
                    delay(backoffMs)
                    connect()
                }
            }
        })
    }

    private fun startPolling() {
        // Every failure from the third on calls this, and the active-job check keeps a single poll
        // loop running.
        if (pollJob?.isActive == true) return
        _connection.value = Connection.POLLING
        pollJob = scope.launch {
            while (isActive && !stopped) {
                pollOnce()
                delay(5000L)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun pollOnce() {
        runCatching { api.state() }
            .onSuccess { _state.value = it }
            .onFailure {
                Log.w(TAG, "poll failed: ${it.message}")
                // A failed poll reports OFFLINE only when the poll loop is not the current mode.
                if (_connection.value != Connection.POLLING) _connection.value = Connection.OFFLINE
            }
    }

    private companion object {
        const val TAG = "HWStream"
    }
}
