package dev.quabebex.housewarming.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.quabebex.housewarming.data.Connection
import dev.quabebex.housewarming.data.Directory
import dev.quabebex.housewarming.data.Genre
import dev.quabebex.housewarming.data.JoinInfo
import dev.quabebex.housewarming.data.PartyApi
import dev.quabebex.housewarming.data.PartyStream
import dev.quabebex.housewarming.data.Session
import dev.quabebex.housewarming.data.StateSnapshot
import dev.quabebex.housewarming.player.PlaybackEvent
import dev.quabebex.housewarming.player.WebPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class HostViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Null when no party is saved on this device.
     */
    private val _session = MutableStateFlow(Session.load(app))
    val session: StateFlow<Session?> = _session
    private val _snapshot = MutableStateFlow<StateSnapshot?>(null)
    val snapshot: StateFlow<StateSnapshot?> = _snapshot

    private val _connection = MutableStateFlow(Connection.CONNECTING)
    val connection: StateFlow<Connection> = _connection

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    // True while a party is being created.
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    // The recorded server address.
    private val _server = MutableStateFlow(Session.server(app))
    val server: StateFlow<String> = _server

    private var api: PartyApi? = null
    private var stream: PartyStream? = null
    // The current stream's collectors, cancelled when it is replaced or forgotten.
    private var streamJobs: List<Job> = emptyList()

    // The local player, created on first use. It forwards its events here and follows
    // the snapshot, but plays only once the host taps unlock.
    val player: WebPlayer by lazy {
        WebPlayer(getApplication()).also { player ->
            viewModelScope.launch { player.events.collect { onPlaybackEvent(it) } }
            viewModelScope.launch {
                snapshot.filterNotNull().collect { syncPlayer(it) }
            }
        }
    }

    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked

    /** Why playback has stopped and needs a human, or null. */
    private val _attention = MutableStateFlow<String?>(null)
    val attention: StateFlow<String?> = _attention

    /** Why playback stalled, or null. */
    private val _stalled = MutableStateFlow<String?>(null)
    val stalled: StateFlow<String?> = _stalled

    /** The host's own paused flag, kept locally rather than read back from the server. */
    private val _paused = MutableStateFlow(false)
    val paused: StateFlow<Boolean> = _paused

    /** Seconds into the current track, driven by the player. */
    private val _position = MutableStateFlow(0)
    val position: StateFlow<Int> = _position

    /** The party's catalog genres. */
    private val _genres = MutableStateFlow<List<Genre>>(emptyList())
    val genres: StateFlow<List<Genre>> = _genres

    /** What the room needs to join. */
    private val _joinInfo = MutableStateFlow<JoinInfo?>(null)
    val joinInfo: StateFlow<JoinInfo?> = _joinInfo

    /** A short confirmation of something the host just did. */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast

    fun dismissToast() { _toast.value = null }

    /** The QR endpoint for the party, or null without a session. */
    fun qrUrl(): String? = api?.qrUrl()

    /** The host's auth header, or null without a session. */
    fun authHeader(): Pair<String, String>? = api?.authHeader()

    /** Fetch the join info for the room. */
    fun loadGuestInfo() {
        val api = api ?: return
        // A failure is dropped silently and leaves the previous join info in place.
        viewModelScope.launch { runCatching { _joinInfo.value = api.joinInfo() } }
    }

    /** Fetch the catalog genres once. */
    fun loadGenres() {
        val api = api ?: return
        // Fetched once. A failed or empty result leaves the list empty, so a later call fetches
        // again.
        if (_genres.value.isNotEmpty()) return
        viewModelScope.launch { runCatching { _genres.value = api.genres() } }
    }

    /** Save a partial settings patch, then refresh the stream. */
    fun saveSettings(patch: Map<String, Any?>) {
        val api = api ?: return
        viewModelScope.launch {
            runCatching { api.updateSettings(patch) }
                .onSuccess { _toast.value = "Settings saved" }
                .onFailure { _error.value = it.message }
            // The stream is refreshed whether the save succeeded or not.
            stream?.refresh()
        }
    }

    /** Resolve a queue entry by hand with the given link. */
    fun resolveByHand(queueId: String, link: String) {
        val api = api ?: return
        viewModelScope.launch {
            runCatching { api.resolveByHand(queueId, link) }
                .onSuccess { _toast.value = "Set. Cached for every future party." }
                .onFailure { _error.value = it.message }
            stream?.refresh()
        }
    }

    fun unlock() {
        _unlocked.value = true
        _attention.value = null
        // The tap is what may start audio, so start the party and play the current track.
        start()
        resume()
    }

    /** Start the current track from the top, for when playback refused to. */
    fun resume() {
        _stalled.value = null
        _attention.value = null
        val snap = snapshot.value ?: return
        // With nothing playing or no play URL this does nothing, after stalled and attention are
        // already cleared.
        val item = snap.nowPlaying.item?.item ?: return
        val url = item.playUrl ?: return
        // Claim the item again so playback events are attributed to the track now playing.
        playingQueueId = snap.nowPlaying.item?.id
        // Clear the flag so this replay's own Finishing or Failed is acted on.
        advancing = false
        _position.value = 0
        _paused.value = false
        // Unlike syncPlayer, this is marked user-initiated because it runs from a tap.
        player.play(url, userInitiated = true)
    }

    /** Give up on the stuck track and let the party move on. */
    fun skipStalled() {
        _stalled.value = null
        skip()
    }

    /** The queue item the player currently holds a stream for. */
    private var playingQueueId: String? = null

    private var advancing = false

    private fun syncPlayer(snap: StateSnapshot) {
        // Until the host taps unlock, snapshots never start audio. unlock() plays the current
        // track itself through resume().
        if (!_unlocked.value) return
        val item = snap.nowPlaying.item ?: return
        val playUrl = item.item.playUrl
        if (playUrl.isNullOrBlank()) return

        // Snapshots arrive repeatedly for the same track. Replaying only when the queue item or
        // its URL changes keeps each update from restarting the audio.
        if (playingQueueId == item.id && player.loadedUrl == playUrl) return
        playingQueueId = item.id
        advancing = false
        _paused.value = false
        _stalled.value = null
        _position.value = 0
        player.play(playUrl)
    }

    private fun onPlaybackEvent(event: PlaybackEvent) {
        when (event) {
            is PlaybackEvent.Started -> {
                advancing = false
            }
            is PlaybackEvent.Progress -> {
                _position.value = event.positionS.toInt()
                // Playback resumed on its own: clear the local paused flag.
                if (event.paused != _paused.value && !event.paused) _paused.value = false
            }
            is PlaybackEvent.Finishing -> {
                // Finishing may arrive more than once per track. The flag lets only the first one
                // advance the party. It is cleared on Started and whenever a new track is played.
                if (advancing) return
                advancing = true
                advance()
            }
            is PlaybackEvent.Failed -> {
                // Failed shares the flag with Finishing, so one track produces at most one advance
                // or one error report, not both.
                if (advancing) return
                advancing = true
                // Report the failure for the item the player holds.
                playingQueueId?.let { reportError(it, event.code) }
            }
            is PlaybackEvent.NeedsAttention -> {
                _attention.value = event.reason
            }
            is PlaybackEvent.Stalled -> {
                _stalled.value = event.reason
            }
            is PlaybackEvent.Note -> {
                // Informational only.
            }
        }
    }

    fun dismissAttention() { _attention.value = null }

    /** Create a new party on the recorded server and start hosting it. */
    fun createParty(name: String) {
        val name = name.trim()
        if (name.isBlank()) {
            _error.value = "Give the party a name."
            return
        }
        _error.value = null
        _busy.value = true
        viewModelScope.launch {
            runCatching { Directory.createParty(Session.server(getApplication()), name) }
                .onSuccess {
                    it.save(getApplication())
                    _session.value = it
                    connect(it)
                }
                .onFailure { _error.value = it.message }
            // Cleared after success or failure. connect() launches its own work, so this drops
            // before the join completes.
            _busy.value = false
        }
    }

    /** Point the app at a different server. */
    fun useServer(base: String) {
        // Surrounding spaces and every trailing slash are removed. A blank address passes the
        // check and is saved as it is.
        val base = base.trim().trimEnd('/')
        if (base.isNotBlank() && !base.startsWith("http://") && !base.startsWith("https://")) {
            _error.value = "A server address starts with http:// or https://"
            return
        }
        Session.saveServer(getApplication(), base)
        // Read back from Session rather than using base, so the flow shows what Session resolves.
        _server.value = Session.server(getApplication())
        _error.value = null
    }

    /** Save a pasted host link and start showing the party it names. */
    fun useHostLink(input: String) {
        val parsed = Session.parse(input)
        if (parsed == null) {
            _error.value = "That is not a host link. It should look like https://…/h/<party>/<token>"
            return
        }
        _error.value = null
        // The link may point at a server other than the one already recorded.
        Session.saveServer(getApplication(), parsed.baseUrl)
        _server.value = Session.server(getApplication())
        parsed.save(getApplication())
        _session.value = parsed
        connect(parsed)
    }

    fun forget() {
        // The stream is stopped before api is dropped and the saved session is cleared.
        stream?.stop()
        streamJobs.forEach { it.cancel() }
        stream = null
        api = null
        _session.value?.clear(getApplication())
        _session.value = null
        _snapshot.value = null
    }

    private fun connect(session: Session) {
        // The previous stream is stopped before it is replaced, so two streams never run at once.
        stream?.stop()
        streamJobs.forEach { it.cancel() }
        val newApi = PartyApi(session)
        api = newApi
        val newStream = PartyStream(session, newApi, viewModelScope)
        stream = newStream
        // Join first, then start the stream.
        viewModelScope.launch {
            // A failed join is reported, but the stream starts anyway.
            runCatching { newApi.join() }.onFailure { _error.value = it.message }
            newStream.start()
        }
        streamJobs = listOf(
            viewModelScope.launch { newStream.state.collect { _snapshot.value = it } },
            viewModelScope.launch { newStream.connection.collect { _connection.value = it } },
        )
        loadGuestInfo()
    }

    /**
     * Without a session this does nothing. Otherwise the action runs, any failure lands in _error,
     * and the stream is refreshed either way.
     */
    private fun act(block: suspend (PartyApi) -> Unit) {
        val api = api ?: return
        viewModelScope.launch {
            runCatching { block(api) }.onFailure { _error.value = it.message }
            stream?.refresh()
        }
    }

    // The point of these is that a failed host action is never silent.

    fun start() = act { it.start() }

    /** Close the party on the server, then forget this device's session. */
    fun endParty() {
        val api = api ?: return
        viewModelScope.launch {
            runCatching { api.close() }.onFailure { _error.value = it.message }
            // The session is forgotten even when closing on the server failed.
            forget()
        }
    }

    fun togglePause() {
        // Flip the local flag first so the button changes the instant it is tapped.
        // The POST for it goes out below; its failure, like any other action's, is what
        // _error carries.
        _paused.value = !_paused.value
        // The local player pauses at once. The server update then goes through act().
        player.setPaused(_paused.value)
        setPaused(_paused.value)
    }
    fun skip() = act { it.skip() }
    fun advance() { act { it.advance() } } // called by the player when a track is finishing
    fun setPaused(paused: Boolean) = act { it.setPaused(paused) }
    fun remove(queueId: String) = act { it.remove(queueId) }
    // Report a playback failure for a queue item.
    fun reportError(queueId: String, code: Int) = act { it.reportError(queueId, code) }

    fun dismissError() { _error.value = null }

    override fun onCleared() {
        stream?.stop()
        player.destroy()
        super.onCleared()
    }

    /**
     * This block sits after every property so that the fields connect() writes, api and stream,
     * are already initialized; placed above them, their initializers would reset those fields to
     * null.
     */
    init {
        // Resume hosting a saved party.
        _session.value?.let { connect(it) }
    }
}
