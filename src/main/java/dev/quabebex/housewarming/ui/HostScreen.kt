package dev.quabebex.housewarming.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import dev.quabebex.housewarming.data.Connection
import dev.quabebex.housewarming.data.Genre
import dev.quabebex.housewarming.data.JoinInfo
import dev.quabebex.housewarming.data.QueueItemView
import dev.quabebex.housewarming.data.StateSnapshot
import dev.quabebex.housewarming.player.WebPlayer

// Formats seconds as m:ss.
private fun mmss(seconds: Int): String =
  "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

// Fill fraction of a heat bar, never below a small visible sliver.
private fun heatFill(score: Double, max: Double): Float =
  if (max <= 0.0) {
    // With no positive maximum, any positive score fills the bar and anything else shows the
    // sliver.
    if (score > 0.0) 1f else 0.08f
  } else {
    // Clamped to 0.08..1, so score 3 of max 12 gives 0.25 and score 0.5 of 12 gives 0.08, not
    // 0.04.
    Math.min(1.0, Math.max(0.08, score / max)).toFloat()
  }

@Composable
fun HostScreen(
  snapshot: StateSnapshot?,
  connection: Connection,
  player: WebPlayer?,
  unlocked: Boolean,
  attention: String?,
  stalled: String?,
  paused: Boolean,
  positionS: Int,
  genres: List<Genre>,
  joinInfo: JoinInfo?,
  qrUrl: String?,
  authHeader: Pair<String, String>?,
  serverUrl: String,
  onUnlock: () -> Unit,
  onResume: () -> Unit,
  onSkipStalled: () -> Unit,
  onTogglePause: () -> Unit,
  onSkip: () -> Unit,
  onRemove: (String) -> Unit,
  onForget: () -> Unit,
  onEndParty: () -> Unit,
  onSaveSettings: (Map<String, Any?>) -> Unit,
  onUseLink: (String) -> Unit,
  onFix: (real: String, replacement: String) -> Unit,
  onTabChange: (HostTab) -> Unit,
) {
  // Plain remember keeps the tab across recompositions but not across a configuration change.
  var tab by remember { mutableStateOf(HostTab.PLAYING) }
  var fixing by remember { mutableStateOf<QueueItemView?>(null) }
  var videoOpen by remember { mutableStateOf(false) }
  Box(modifier = Modifier.fillMaxSize().background(Party.room)) {
    Column(
      modifier =
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).padding(16.dp),
    ) {
      TopBar(snapshot, connection, paused, onResume, onTogglePause, onSkip, onForget)
      Spacer(Modifier.height(12.dp))
      HorizontalDivider(color = Party.rule)
      Spacer(Modifier.height(16.dp))
      if (snapshot == null) {
        Text("Connecting to the party…", color = Party.muted)
        // Leaving the Column here also skips the player row and the tab bar, so no WebView exists
        // until a snapshot arrives.
        return@Column
      } else {
        // The weight makes the tab content take the leftover height, keeping the player row and
        // tab bar at the bottom.
        Box(modifier = Modifier.weight(1f)) {
          when (tab) {
            HostTab.PLAYING -> Column {
              NowPlaying(snapshot, positionS)
              Spacer(Modifier.height(20.dp))
              Text("UP NEXT", color = Party.muted, style = MaterialTheme.typography.labelSmall)
              Spacer(Modifier.height(8.dp))
              RunningOrder(snapshot, onRemove) { fixing = it }
            }
            HostTab.GUESTS ->
              GuestsTab(qrUrl, authHeader, joinInfo, snapshot.guestCount, snapshot.party.name)
            HostTab.ACTIVITY -> ActivityTab(snapshot.activity)
            HostTab.SETTINGS ->
              SettingsTab(
                snapshot.settings,
                genres,
                serverUrl,
                onSaveSettings,
                onEndParty,
                onForget,
                onUseLink,
              )
          }
        }
      }
      // The player stays in the tree; its label toggles the bigger video.
      if (player != null) {
        Row(
          modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(
            if (videoOpen) "TAP TO SHRINK" else "PLAYER",
            color = Party.rule,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.weight(1f).clickable { videoOpen = !videoOpen },
          )
          // The factory, and so loadPlayer, runs only when this view enters composition. Shrinking
          // changes only the modifiers, so the same WebView keeps playing at 22% width and 6%
          // opacity.
          AndroidView(
            factory = { ctx ->
              player.loadPlayer()
              WebView(ctx).apply { bringUp() }
            },
            modifier =
              Modifier.fillMaxWidth(if (videoOpen) 1f else 0.22f)
                .aspectRatio(16f / 9f)
                .alpha(if (videoOpen) 1f else 0.06f)
                .clickable { videoOpen = true },
          )
        }
      }

      // Local tab state changes first, then the caller is told.
      TabBar(tab) {
        tab = it
        onTabChange(it)
      }
    }

    // Overlays drawn later sit on top. A stall is shown only once unlocked and with no attention
    // message.
    if (!unlocked) StartOverlay(onUnlock)
    attention?.let { AttentionOverlay(it, onUnlock) }
    if (attention == null && unlocked && stalled != null) {
      StalledOverlay(stalled, onResume, onSkipStalled)
    }
    // The dialog is cleared before onFix, so it closes even if the fix fails.
    fixing?.let { view ->
      FixDialog(
        "${view.item.subtitle} — ${view.item.title}",
        view.item.resolveStatus == "unavailable",
        onClose = { fixing = null },
      ) { query ->
        fixing = null
        onFix(view.item.id, query)
      }
    }
  }
}
