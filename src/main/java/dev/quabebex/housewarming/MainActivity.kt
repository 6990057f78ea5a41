/*
 * Hosts the Compose interface and connects it to a HostViewModel. Each view-model flow is
 * collected as state, and whether a session exists picks the setup screen or the host screen.
 * Incoming links are read from launch and new intents and put into a shared flow, and the
 * composition hands each one to the view model once. A separate effect starts or stops the
 * playback service when the lock state or the playing track changes, and the service is also
 * stopped when the activity is destroyed.
 */
package dev.quabebex.housewarming

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.quabebex.housewarming.data.StateSnapshot
import dev.quabebex.housewarming.player.PlaybackService
import dev.quabebex.housewarming.ui.HostScreen
import dev.quabebex.housewarming.ui.HostTab
import dev.quabebex.housewarming.ui.HostViewModel
import dev.quabebex.housewarming.ui.SetupScreen
import dev.quabebex.housewarming.ui.HousewarmingTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * Holds a link waiting to be handed on, or null. It is written by onCreate and onNewIntent and
     * cleared by the composition after use.
     */
    private val deepLink = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its intent, whose link was already handed on.
        if (savedInstanceState == null) deepLink.value = hostLinkFrom(intent)
        // Keep the screen awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            HousewarmingTheme {
                // viewModel() returns the instance scoped to this activity, so it is kept across
                // configuration changes.
                val vm: HostViewModel = viewModel()
                val session by vm.session.collectAsState()
                val snap by vm.snapshot.collectAsState()
                val conn by vm.connection.collectAsState()
                val error by vm.error.collectAsState()
                val toast by vm.toast.collectAsState()
                val unlocked by vm.unlocked.collectAsState()
                val attention by vm.attention.collectAsState()
                val stalled by vm.stalled.collectAsState()
                val paused by vm.paused.collectAsState()
                val positionS by vm.position.collectAsState()
                val genres by vm.genres.collectAsState()
                val joinInfo by vm.joinInfo.collectAsState()
                val server by vm.server.collectAsState()
                val busy by vm.busy.collectAsState()
                val player = vm.player
                val link by deepLink.collectAsState()

                // Resetting to null after use changes the key again, so a later link equal to the
                // last one still starts a new effect. Without the reset, the StateFlow would drop
                // the equal value and the effect would not run.
                LaunchedEffect(link) { link?.let { vm.useHostLink(it); deepLink.value = null } }

                // Re-sync playback whenever the lock state or the playing track changes.
                val playingId = snap?.nowPlaying?.item?.id
                // Only these two keys restart the effect. A snapshot that changes other fields for
                // the same track id does not re-sync.
                LaunchedEffect(unlocked, playingId) { syncPlayback(this@MainActivity, unlocked, snap) }

                Box(Modifier.fillMaxSize()) {
                    // The screen switches as soon as vm.session changes between null and non-null.
                    if (session == null) {
                        SetupScreen(error, server, busy, vm::createParty, vm::useHostLink, vm::useServer)
                    } else {
                        HostScreen(
                            snapshot = snap, connection = conn, player = player, unlocked = unlocked,
                            attention = attention, stalled = stalled,
                            paused = paused, positionS = positionS, genres = genres,
                            joinInfo = joinInfo, qrUrl = vm.qrUrl(), authHeader = vm.authHeader(),
                            serverUrl = session?.baseUrl.orEmpty(),
                            onUnlock = vm::unlock, onResume = vm::resume,
                            onSkipStalled = vm::skipStalled, onTogglePause = vm::togglePause,
                            onSkip = vm::skip, onRemove = vm::remove, onForget = vm::forget,
                            onEndParty = vm::endParty, onSaveSettings = vm::saveSettings,
                            onUseLink = vm::useHostLink, onFix = vm::resolveByHand,
                            onTabChange = { tab ->
                                if (tab == HostTab.SETTINGS) vm.loadGenres()
                                if (tab == HostTab.GUESTS) vm.loadGuestInfo()
                            },
                        )
                        // The setup screen is given the error directly, so the snackbar only
                        // appears over the host screen; each is dismissed by its own action.
                        Column(Modifier.align(Alignment.BottomCenter)) {
                            error?.let { msg ->
                                Snackbar(action = { TextButton(vm::dismissError) { Text("Dismiss") } }) { Text(msg) }
                            }
                            toast?.let { msg ->
                                Snackbar(action = { TextButton(vm::dismissToast) { Text("OK") } }) { Text(msg) }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun hostLinkFrom(intent: Intent?): String? {
        val data = intent?.data ?: return null
        // For the housewarming scheme, only the url query parameter is used, and it is null if
        // that parameter is absent. Any other scheme hands on the whole data URI as a string.
        return if (data.scheme == "housewarming") data.getQueryParameter("url") else data.toString()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates the activity's stored intent so that later reads of intent see this one instead
        // of the launch intent.
        setIntent(intent)
        // An intent without a usable link leaves any pending link unchanged.
        hostLinkFrom(intent)?.let { deepLink.value = it }
    }

    /**
     * Opens SpikeActivity on top of this one.
     */
    fun openSpike() = startActivity(Intent(this, SpikeActivity::class.java))

    override fun onDestroy() {
        // Don't leave the playback service running after the activity is gone.
        PlaybackService.stop(this)
        super.onDestroy()
    }
}

/**
 * Runs the playback service while unlocked and a track plays, with the track as its text, and
 * stops it otherwise.
 */
private fun syncPlayback(context: Context, unlocked: Boolean, snap: StateSnapshot?) {
    val item = snap?.nowPlaying?.item?.item
    if (unlocked && item != null) {
        // Null parts are dropped. For example, title "A" with no subtitle gives "A", and both
        // parts give "A — B".
        PlaybackService.start(context, listOfNotNull(item.title, item.subtitle).joinToString(" — "))
    } else {
        PlaybackService.stop(context)
    }
}
