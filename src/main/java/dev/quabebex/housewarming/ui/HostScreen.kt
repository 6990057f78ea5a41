/*
 * Draws the party host's main screen in Compose from a StateSnapshot and a set of callbacks, and
 * keeps only view state of its own: the selected tab, the queue entry being fixed, whether the
 * video is enlarged, the forget confirmation and the settings being edited. HostScreen lays out a
 * top bar, one of four tab bodies, the embedded web player and a tab bar. It then stacks the
 * start, attention and stalled overlays and the fix dialog above them. Each user action goes up
 * through a callback instead of changing the snapshot here, and the settings tab sends a patch
 * holding only the fields that changed.
 */
package dev.quabebex.housewarming.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import dev.quabebex.housewarming.data.ActivityEntry
import dev.quabebex.housewarming.data.Connection
import dev.quabebex.housewarming.data.Genre
import dev.quabebex.housewarming.data.JoinInfo
import dev.quabebex.housewarming.data.PartyMode
import dev.quabebex.housewarming.data.PartySettings
import dev.quabebex.housewarming.data.QueueItemView
import dev.quabebex.housewarming.data.StateSnapshot
import dev.quabebex.housewarming.player.WebPlayer
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Formats seconds as m:ss.
private fun mmss(seconds: Int): String =
  "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

// Fill fraction of a heat bar, never below a small visible sliver.
private fun heatFill(score: Double, max: Double): Float =
  if (max <= 0.0) {
    // With no positive maximum there is nothing to scale by, so any positive score fills the whole
    // bar and anything else gets the 0.08 sliver.
    if (score > 0.0) 1f else 0.08f
  } else {
    // Scales the score against the maximum, then clamps the result to 0.08..1. For example, 3 of 6
    // fills 0.5, and 0.2 of 10 gives 0.02, which is raised to 0.08. A negative score also shows as
    // 0.08.
    Math.min(1.0, Math.max(0.08, score / max)).toFloat()
  }

/**
 * Renders the host screen for one snapshot. snapshot is null while connecting, and with a null
 * player no player row is drawn. unlocked, attention and stalled choose which overlay covers the
 * room, and positionS drives the progress bar in seconds.
 */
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
  onFix: (queueId: String, link: String) -> Unit,
  onTabChange: (HostTab) -> Unit,
) {
  // The selected tab lives only here. onTabChange reports each change, but no parameter can set
  // the tab from outside.
  var tab by remember { mutableStateOf(HostTab.PLAYING) }
  // Holds the queue entry whose fix dialog is open, or null when no dialog is open. RunningOrder
  // sets it and the dialog clears it.
  var fixing by remember { mutableStateOf<QueueItemView?>(null) }
  // Tracks whether the embedded video is enlarged. It starts small and nearly transparent.
  var videoOpen by remember { mutableStateOf(false) }
  // This is a Box, so the overlays and the dialog composed after the Column draw on top of
  // everything in it.
  Box(modifier = Modifier.fillMaxSize().background(Party.room)) {
    Column(
      modifier =
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).padding(16.dp),
    ) {
      // TopBar's Start button receives onResume. Its Forget button asks for confirmation before it
      // calls onForget.
      TopBar(snapshot, connection, paused, onResume, onTogglePause, onSkip, onForget)
      Spacer(Modifier.height(12.dp))
      HorizontalDivider(color = Party.rule)
      Spacer(Modifier.height(16.dp))
      // Until the first snapshot arrives, returning from the Column lambda leaves out the tab body
      // and everything composed below it in the Column, including the player row and the tab bar.
      if (snapshot == null) {
        Text("Connecting to the party…", color = Party.muted)
        return@Column
      } else {
        // weight(1f) gives the tab body all the height left over after the top bar and below it.
        Box(modifier = Modifier.weight(1f)) {
          when (tab) {
            HostTab.PLAYING -> Column {
              NowPlaying(snapshot, positionS)
              Spacer(Modifier.height(20.dp))
              Text("UP NEXT", color = Party.muted, style = MaterialTheme.typography.labelSmall)
              Spacer(Modifier.height(8.dp))
              // The trailing lambda stores the tapped entry in fixing, which opens the FixDialog
              // further down.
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
          // When collapsed, the label takes the row's spare width and the player sits at the
          // right. When enlarged, the label shrinks to its text and the player takes the spare
          // width. Tapping the label toggles between the two.
          Text(
            if (videoOpen) "TAP TO SHRINK" else "PLAYER",
            color = Party.rule,
            style = MaterialTheme.typography.labelSmall,
            modifier =
              (if (videoOpen) Modifier else Modifier.weight(1f)).clickable { videoOpen = !videoOpen },
          )
          // The factory runs when this view first enters composition, so toggling videoOpen
          // changes only the modifier, not the loaded player. When collapsed, the view is 22% of
          // the row wide, 16:9 and drawn at alpha 0.06; tapping it only ever enlarges it.
          AndroidView(
            factory = { player.loadPlayer() },
            modifier =
              (if (videoOpen) Modifier.weight(1f) else Modifier.fillMaxWidth(0.22f))
                .aspectRatio(16f / 9f)
                .alpha(if (videoOpen) 1f else 0.06f)
                .clickable { videoOpen = true },
          )
        }
      }

      // Updates the local tab first, then reports the new tab to the caller.
      TabBar(tab) {
        tab = it
        onTabChange(it)
      }
    }

    // The overlays are drawn in this order, so a later one covers an earlier one.
    if (!unlocked) StartOverlay(onUnlock)
    // The attention overlay shows whether or not the screen is unlocked, and its button is given
    // onUnlock.
    attention?.let { AttentionOverlay(it, onUnlock) }
    // The stalled overlay needs an unlocked screen and no attention request, so it never shows
    // together with either of the other two overlays.
    if (attention == null && unlocked && stalled != null) {
      StalledOverlay(stalled, onResume, onSkipStalled)
    }
    // The dialog title is "subtitle — title". The blocked wording is chosen only for status
    // "unavailable", so "failed" gets the no-match text.
    fixing?.let { view ->
      FixDialog(
        "${view.item.subtitle} — ${view.item.title}",
        view.item.resolveStatus == "unavailable",
        onClose = { fixing = null },
      ) { link ->
        fixing = null
        // fixing is cleared before the callback runs, so the dialog leaves on the next
        // recomposition whatever onFix does.
        onFix(view.id, link)
      }
    }
  }
}

// The host screen's top bar. It lays out the party name and connection status beside the
// pause, skip, start and forget buttons, and shows the forget confirmation dialog when it
// is requested.
@Composable
private fun TopBar(
    snapshot: StateSnapshot?,
    connection: Connection,
    paused: Boolean,
    onStart: () -> Unit,
    onTogglePause: () -> Unit,
    onSkip: () -> Unit,
    onForget: () -> Unit,
) {
    // This is a MutableState object rather than a delegated var, so the small helper functions
    // below can set it.
    val confirmForget = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                snapshot?.party?.name ?: "Housewarming",
                style = MaterialTheme.typography.headlineMedium,
                color = Party.paper,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The when is exhaustive over Connection, so adding a connection state needs a label
            // here before the file compiles.
            val label = when (connection) {
                Connection.LIVE -> "live"
                Connection.CONNECTING -> "connecting"
                Connection.POLLING -> "polling — the live stream is not getting through"
                Connection.OFFLINE -> "offline"
            }
            // Shows, for example, "live  ·  5 here". The guest count is left off until a snapshot
            // exists, and only OFFLINE uses the alert colour.
            Text(
                buildString {
                    append(label)
                    if (snapshot != null) append("  ·  ${snapshot.guestCount} here")
                },
                style = MaterialTheme.typography.labelSmall,
                color = if (connection == Connection.OFFLINE) Party.alert else Party.muted,
            )
        }
        // The button names the action it will take, so it reads "Play" while paused.
        TextButton(onClick = onTogglePause) { PlayPauseLabel(paused) }
        TextButton(onClick = onSkip) { Text("Skip") }
        // Start calls onStart, which HostScreen fills with onResume.
        TextButton(onClick = onStart) { Text("Start") }
        // Forget only raises the confirmation flag. onForget runs only from the dialog's confirm
        // button, which clears the flag first, so the dialog is already closing when forgetting
        // starts.
        TextButton(onClick = { openForgetConfirm(confirmForget) }) { Text("Forget") }
    }

    // Dismissing from outside, the cancel button and the confirm button all set the flag to false,
    // which removes the dialog.
    if (confirmForget.value) {
        AlertDialog(
            onDismissRequest = { dismissForgetConfirm(confirmForget) },
            containerColor = Party.riser,
            title = { Text("Forget this party?") },
            text = { ForgetMessage(snapshot) },
            confirmButton = { ForgetConfirmButton(onForget, confirmForget) },
            dismissButton = { DismissConfirmButton(confirmForget) },
        )
    }
}

/**
 * The RowScope receiver matches the content slot of the TextButton that calls this function.
 */
@Composable
private fun RowScope.PlayPauseLabel(paused: Boolean) {
    Text(
        if (paused) "Play" else "Pause",
        color = Party.cue,
        fontWeight = FontWeight.SemiBold,
    )
}

// Opens the forget confirmation dialog.
private fun openForgetConfirm(confirmForget: MutableState<Boolean>) {
    confirmForget.value = true
}

// Closes the forget confirmation dialog when it is dismissed.
private fun dismissForgetConfirm(confirmForget: MutableState<Boolean>) {
    confirmForget.value = false
}

// Body of the forget confirmation: the party keeps running, this device just stops hosting it
// and its music stops.
@Composable
private fun ForgetMessage(snapshot: StateSnapshot?) {
    // Falls back to "This party" when no snapshot is loaded.
    val name = snapshot?.party?.name ?: "This party"
    Text(
        "$name keeps running — this device just stops hosting it, and the music stops with it." +
            "\n\n" +
            "You can start a new party straight away, or use a host link to pick this one back up.",
        color = Party.muted,
    )
}

@Composable
private fun ForgetConfirmButton(onForget: () -> Unit, confirmForget: MutableState<Boolean>) {
    TextButton(onClick = {
        confirmForget.value = false
        onForget()
    }) { Text("Leave it be", fontWeight = FontWeight.Bold) }
}

@Composable
private fun DismissConfirmButton(confirmForget: MutableState<Boolean>) {
    TextButton(onClick = { confirmForget.value = false }) { Text("Cancel") }
}

// Draws the current track's artwork, title, subtitle, progress bar and any warnings.
@Composable
private fun NowPlaying(
    snapshot: StateSnapshot,
    positionS: Int,
) {
    // nowPlaying is read without a null check. Its item is null before anything has played, which
    // switches each text to its placeholder and hides the added-by line and the indicator.
    val nowPlaying = snapshot.nowPlaying
    val item = nowPlaying.item
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The artwork URL may be null. The riser-coloured 96dp square is drawn as its background
        // either way.
        AsyncImage(
            model = item?.item?.artworkUrl,
            contentDescription = null,
            modifier = Modifier
                .size(96.dp)
                .clip(RectangleShape)
                .background(Party.riser2),
        )
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = item?.item?.title ?: "Waiting for the first track",
                style = MaterialTheme.typography.headlineMedium,
                color = Party.paper,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item?.item?.subtitle ?: "Scan the code to add something",
                fontSize = 16.sp,
                color = Party.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (item != null) {
                Spacer(Modifier.height(4.dp))
                // A fallback track shows the autopilot note in the cue colour instead of the guest
                // who added it.
                Text(
                    text = if (nowPlaying.isFallback) "Autopilot — nothing in the queue was playable" else "Added by ${item.addedByNickname}",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (nowPlaying.isFallback) Party.cue else Party.muted,
                )
            }
        }
        // The moving bars show only while a track is loaded and not paused.
        if (item != null && !nowPlaying.paused) {
            Spacer(Modifier.width(12.dp))
            NowPlayingIndicator()
        }
    }

    // A missing item or a zero duration hides the whole progress row. This also keeps
    // nowPlayingProgress from dividing by zero.
    val duration = item?.item?.durationS ?: 0
    if (duration > 0) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(mmss(positionS), fontSize = 12.sp, color = Party.muted, style = mono)
            Spacer(Modifier.width(10.dp))
            // progress is passed as a lambda, so the bar reads the position when it draws. The
            // empty drawStopIndicator draws no stop mark.
            LinearProgressIndicator(
                progress = { nowPlayingProgress(positionS, duration) },
                modifier = Modifier
                    .weight(1f)
                    .height(3.dp),
                color = Party.cue,
                trackColor = Party.rule,
                drawStopIndicator = {},
            )
            Spacer(Modifier.width(10.dp))
            Text(mmss(duration), fontSize = 12.sp, color = Party.muted, style = mono)
        }
    }

    // Each server warning gets its own panel with a cue-coloured stripe, stacked below the
    // progress row.
    snapshot.warnings.forEach { warning ->
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Party.riser)
                .padding(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.width(3.dp).height(20.dp).background(Party.cue))
            Spacer(Modifier.width(10.dp))
            Text(warning, fontSize = 13.sp, color = Party.paper)
        }
    }
}

/** Progress fraction, clamped to 0..1 so the bar can't overfill. */
private fun nowPlayingProgress(positionS: Int, duration: Int): Float =
    (positionS.toFloat() / duration).coerceIn(0f, 1f)

/** Animated equalizer bars, shown next to the now-playing card. */
@Composable
private fun NowPlayingIndicator() {
    // Three bars share one infinite transition. Bar i takes 520 + i*190 ms (520, 710 and 900 ms)
    // to go from 35% to full height and back, so the different periods keep the bars out of step.
    val transition = rememberInfiniteTransition(label = "vu")
    val bars = List(3) { i ->
        transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 520 + i * 190, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "bar$i",
        )
    }
    Canvas(Modifier.size(width = 30.dp, height = 24.dp)) {
        val barWidth = 7.dp.toPx()
        val gap = 5.dp.toPx()
        // Every bar stands on the canvas bottom: its top is the canvas height minus its scaled
        // height. Bar i starts i * (7 + 5) dp from the left.
        bars.forEachIndexed { i, h ->
            val barHeight = size.height * h.value
            val left = i * (barWidth + gap)
            drawRoundRect(
                color = Party.cue,
                topLeft = Offset(left, size.height - barHeight),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(3.dp.toPx()),
            )
        }
    }
}

@Composable
private fun TabBar(current: HostTab, onSelect: (HostTab) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // Draws one equal-width button for each HostTab entry, in declaration order, with the
        // current tab in the cue colour.
        HostTab.entries.forEach { tab ->
            TextButton(
                onClick = { onSelect(tab) },
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    tab.label,
                    color = if (tab == current) Party.cue else Party.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Running order: queued songs with vote weight and remove actions.
// ---------------------------------------------------------------------------

@Composable
private fun RunningOrder(
    snapshot: StateSnapshot,
    onRemove: (String) -> Unit,
    onFix: (QueueItemView) -> Unit,
) {
    // An empty queue shows only this note.
    if (snapshot.queue.isEmpty()) {
        Text(
            "Nothing queued. The chart takes over when the room goes quiet.",
            color = Party.muted,
            fontSize = 14.sp,
        )
        return
    }
    // maxOf throws on an empty list, so this relies on the early return above.
    val maxScore = snapshot.queue.maxOf { it.score }.coerceAtLeast(1.0)
    LazyColumn {
        // maxScore is at least 1, so when every score is 1 or less the bars are scaled against 1.
        // A top score of 0.5 then fills half, and all-negative scores show only the sliver.
        itemsIndexed(snapshot.queue) { index, item ->
            QueueRow(
                index = index,
                item = item,
                maxScore = maxScore,
                onRemove = onRemove,
                onFix = onFix,
            )
        }
    }
}

// One queue entry: rank, heat bar, title, metadata, status badge, score and
// remove button.
@Composable
private fun QueueRow(
    index: Int,
    item: QueueItemView,
    maxScore: Double,
    onRemove: (String) -> Unit,
    onFix: (QueueItemView) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rank is 1-based and padded to two digits: index 0 shows "01" and index 11 shows
        // "12".
        Text(
            (index + 1).toString().padStart(2, '0'),
            color = Party.muted,
            style = mono,
            fontSize = 13.sp,
        )
        Spacer(Modifier.width(12.dp))
        // The grey track is 44dp tall. The inner bar is anchored to its bottom and fills the
        // heatFill fraction of it, in the cold colour whenever item.votes is below zero, even if
        // the score is positive.
        Box(
            Modifier.width(4.dp).height(44.dp).background(Party.rule),
            contentAlignment = Alignment.BottomStart,
        ) {
            Box(
                Modifier.width(4.dp)
                    .fillMaxHeight(heatFill(item.score, maxScore))
                    .background(if (item.votes < 0) Party.cold else Party.cue)
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Unplayable items stay in the list but use the muted colour.
            Text(
                item.item.title,
                color = if (item.item.isPlayable) Party.paper else Party.muted,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null subtitle shows as blank.
            Text(
                item.item.subtitle.orEmpty(),
                color = Party.muted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row {
                Text(
                    mmss(item.item.durationS),
                    color = Party.muted,
                    style = mono,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.width(8.dp))
                Text(item.addedByNickname, color = Party.muted, fontSize = 11.sp)
                // The badge pair is destructured here. Statuses without a badge add neither the
                // spacer nor a label.
                statusBadge(item)?.let { (label, color) ->
                    Spacer(Modifier.width(8.dp))
                    // Failed/unavailable rows get a tappable "fix" label; other
                    // statuses keep the plain status label.
                    if (item.item.resolveStatus == "failed" || item.item.resolveStatus == "unavailable") {
                        Text(
                            "$label — FIX",
                            color = color,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.clickable { queueRowFixClick(onFix, item) },
                        )
                    } else {
                        Text(label, color = color, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // Every score is rounded, and positive ones get a plus sign: 2.6 shows "+3", 0 shows "0"
        // and -1.4 shows "-1".
        Text(
            if (item.score > 0) "+${item.score.roundToInt()}" else item.score.roundToInt().toString(),
            color = Party.paper,
            style = mono,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
        )
        // Removal uses the queue entry's own id, not the id of the item inside it.
        TextButton(onClick = { queueRowRemoveClick(onRemove, item) }) { Text("Remove") }
    }
}

/**
 * Label and colour of the badge for a queue item whose video isn't resolved yet,
 * or null when its resolve status needs no badge.
 */
private fun statusBadge(item: QueueItemView): Pair<String, Color>? =
    when (item.item.resolveStatus) {
        "failed" -> "NO MATCH" to Party.alert
        "pending" -> "FINDING A VIDEO" to Party.muted
        "unavailable" -> "BLOCKED" to Party.alert
        "deferred" -> "WAITING ON QUOTA" to Party.muted
        else -> null
    }

/**
 * These click handlers forward a single queue entry. The fix handler passes the whole view and the
 * remove handler passes only its id.
 */
internal fun queueRowFixClick(onFix: (QueueItemView) -> Unit, item: QueueItemView) = onFix(item)

internal fun queueRowRemoveClick(onRemove: (String) -> Unit, item: QueueItemView) = onRemove(item.id)

@Composable
private fun StartOverlay(onUnlock: () -> Unit) {
    // The start overlay uses the room colour at 0.96 alpha, so the screen behind it shows only
    // faintly.
    Box(
        modifier = Modifier.fillMaxSize().background(Party.room.copy(alpha = 0.96f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "Start the music",
                style = MaterialTheme.typography.displayLarge,
                color = Party.paper,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Tap once. Everything after this plays on its own — keep the device plugged in and this screen in front.",
                color = Party.muted,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onUnlock,
                colors = ButtonDefaults.buttonColors(containerColor = Party.cue, contentColor = Party.room),
                modifier = Modifier.height(64.dp),
            ) { Text("Tap to start the party", fontSize = 17.sp) }
        }
    }
}

/**
 * Full-screen panel asking the user to deal with [reason] on screen; [onResume] is called
 * when they press the button to carry on.
 */
@Composable
private fun AttentionOverlay(reason: String, onResume: () -> Unit) {
    // Uses the same 0.96 backdrop as the start overlay. reason is inserted after "showing a" in
    // the message.
    Box(
        Modifier.fillMaxSize().background(Party.room.copy(alpha = 0.96f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Needs you for a moment", color = Party.paper, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(10.dp))
            Text(
                "The page is showing a $reason. Deal with it on screen, then carry on — the choice is remembered.",
                color = Party.muted, fontSize = 15.sp,
            )
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onResume,
                colors = ButtonDefaults.buttonColors(containerColor = Party.cue, contentColor = Party.room),
            ) { Text("I've handled it") }
        }
    }
}

/**
 * Covers the room when playback stalls, showing the reason so the host always has a clear move:
 * resume playback, or jump to the next song.
 */
@Composable
private fun StalledOverlay(reason: String, onResume: () -> Unit, onSkip: () -> Unit) {
    // Uses the same backdrop again. reason is inserted after "Because", followed by a full stop.
    Box(
        Modifier
            .fillMaxSize()
            .background(Party.room.copy(alpha = .96f)),
        contentAlignment = Alignment.Center,
    ) {
        // The positional arguments here are the modifier, the vertical arrangement and the
        // horizontal alignment.
        Column(Modifier.padding(32.dp), Arrangement.Top, Alignment.CenterHorizontally) {
            Text("The music stopped", color = Party.paper, style = MaterialTheme.typography.displayLarge)
            Spacer(Modifier.height(10.dp))
            Text("Because $reason.", color = Party.muted, fontSize = 15.sp)
            Spacer(Modifier.height(24.dp))
            // The first positional argument of Button is its onClick, here onResume.
            Button(
                onResume,
                colors = ButtonDefaults.buttonColors(containerColor = Party.cue, contentColor = Party.room),
                modifier = Modifier.height(60.dp),
            ) { Text("Resume playback") }
            Spacer(Modifier.height(10.dp))
            TextButton(onSkip) { Text("Skip to next") }
        }
    }
}

// Asks for a video link for a song that found no match or whose match is blocked. Submitting needs
// a link.
@Composable
private fun FixDialog(
  title: String,
  unavailable: Boolean,
  onClose: () -> Unit,
  onSubmit: (String) -> Unit,
) {
  // The link starts empty each time the dialog opens, because HostScreen drops the dialog from
  // composition when fixing returns to null.
  var link by remember { mutableStateOf("") }
  // "Use this link" stays disabled while the text is blank and submits the trimmed text, so a link
  // made only of spaces is never sent.
  AlertDialog(
    onDismissRequest = onClose,
    containerColor = Party.riser,
    title = { Text(title) },
    text = {
      Column {
        Text(
          if (unavailable) "The video found for this song is blocked here. Paste a link to one that plays."
          else "No video matched this song. Paste a link to the right one.",
          color = Party.muted,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
          value = link,
          onValueChange = { link = it },
          label = { Text("Video link") },
          singleLine = true,
        )
      }
    },
    confirmButton = {
      TextButton(onClick = { onSubmit(link.trim()) }, enabled = link.isNotBlank()) { Text("Use this link") }
    },
    dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
  )
}

// How guests get in: the QR code, which the server hands only to the host (so it is fetched with
// the host cookie), the join links, and how many are here.
@Composable
private fun GuestsTab(
  qrUrl: String?,
  authHeader: Pair<String, String>?,
  joinInfo: JoinInfo?,
  guestCount: Int,
  partyName: String,
) {
  // The context is needed to build the Coil image request.
  val context = LocalContext.current
  Column(Modifier.verticalScroll(rememberScrollState())) {
    Text(partyName, color = Party.paper, style = MaterialTheme.typography.titleMedium)
    Text("Scan to join, then add songs and vote.", color = Party.muted, fontSize = 14.sp)
    Spacer(Modifier.height(12.dp))
    if (qrUrl != null) {
      // The request is rebuilt only when the URL or the header changes, so recompositions reuse
      // it. A null authHeader adds no header.
      val request = remember(qrUrl, authHeader) {
        ImageRequest.Builder(context)
          .data(qrUrl)
          .apply { authHeader?.let { (name, value) -> addHeader(name, value) } }
          .build()
      }
      // The QR code sits in a 200dp square with a paper-coloured background.
      AsyncImage(
        model = request,
        contentDescription = "QR code to join",
        modifier = Modifier.size(200.dp).background(Party.paper),
      )
      Spacer(Modifier.height(12.dp))
    }
    // Shows the short URL in large cue-coloured type above the full guest URL. Neither appears
    // until joinInfo arrives.
    joinInfo?.let { info ->
      Text(info.shortUrl, color = Party.cue, style = mono, fontSize = 18.sp)
      Text(info.guestUrl, color = Party.muted, style = mono, fontSize = 12.sp)
      Spacer(Modifier.height(12.dp))
    }
    Text("$guestCount guests here", color = Party.paper, style = MaterialTheme.typography.labelSmall)
  }
}

// What happened at the party, as the server records it; bad entries in the alert colour.
@Composable
private fun ActivityTab(activity: List<ActivityEntry>) {
  // An empty list shows a note and returns before the LazyColumn is built.
  if (activity.isEmpty()) {
    Text("Nothing has happened yet.", color = Party.muted, fontSize = 14.sp)
    return
  }
  LazyColumn {
    // Entries appear in list order, and at is shown exactly as given, with no formatting here.
    items(activity) { entry ->
      Row(Modifier.padding(vertical = 6.dp)) {
        Text(entry.at, color = Party.muted, style = mono, fontSize = 12.sp)
        Spacer(Modifier.width(10.dp))
        Text(entry.text, color = if (entry.bad) Party.alert else Party.paper, fontSize = 14.sp)
      }
    }
  }
}

/**
 * encodeDefaults puts every field into both encodings, so a change to or from a default value
 * still shows up as a differing key.
 */
private val settingsJson = Json { encodeDefaults = true }

// The keys of [edited] whose values differ from [current], named and valued as the server reads
// them (mode is "any_video", not ANY_VIDEO).
private fun settingsPatch(current: PartySettings, edited: PartySettings): Map<String, Any?> {
  // Both settings objects are encoded the same way so their JSON objects can be compared key by
  // key.
  val before = settingsJson.encodeToJsonElement(PartySettings.serializer(), current).jsonObject
  val after = settingsJson.encodeToJsonElement(PartySettings.serializer(), edited).jsonObject
  // Keeps the keys whose JSON value changed and unwraps each one: strings become their content,
  // and other values are tried as boolean, then Int, then Double. For example, an age weight going
  // from 1.0 to 1.5 gives the Double 1.5, and a threshold of 3 gives the Int 3. A null value
  // unwraps to null, and with no changes the map is empty.
  return after.filter { (key, value) -> before[key] != value }.mapValues { (_, value) ->
    val v = value.jsonPrimitive
    if (v.isString) v.content else v.booleanOrNull ?: v.intOrNull ?: v.doubleOrNull
  }
}

/**
 * A one-line, full-width text field. The caller parses its text only when saving.
 */
@Composable
private fun SettingField(label: String, value: String, onChange: (String) -> Unit) {
  OutlinedTextField(
    value = value,
    onValueChange = onChange,
    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    label = { Text(label) },
    singleLine = true,
  )
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(label, color = Party.paper, modifier = Modifier.weight(1f))
    Switch(checked = checked, onCheckedChange = onChange)
  }
}

// The party's settings, changed here and saved as a patch of only what changed; ending or
// forgetting the party, opening another host link, and the server in use.
@Composable
private fun SettingsTab(
  settings: PartySettings,
  genres: List<Genre>,
  serverUrl: String,
  onSaveSettings: (Map<String, Any?>) -> Unit,
  onEndParty: () -> Unit,
  onForget: () -> Unit,
  onUseLink: (String) -> Unit,
) {
  // Keyed on the server's settings, so every field is re-seeded when they change.
  var ageWeight by remember(settings) { mutableStateOf(settings.ageWeight.toString()) }
  var vetoThreshold by remember(settings) { mutableStateOf(settings.vetoThreshold.toString()) }
  var minVoters by remember(settings) { mutableStateOf(settings.minVotersForVeto.toString()) }
  var maxPending by remember(settings) { mutableStateOf(settings.maxPendingPerGuest.toString()) }
  var skipFraction by remember(settings) { mutableStateOf(settings.skipVoteFraction.toString()) }
  var allowExplicit by remember(settings) { mutableStateOf(settings.allowExplicit) }
  var allowGuestSkip by remember(settings) { mutableStateOf(settings.allowGuestSkip) }
  var fallbackEnabled by remember(settings) { mutableStateOf(settings.fallbackEnabled) }
  var fallbackGenreId by remember(settings) { mutableStateOf(settings.fallbackGenreId) }
  var mode by remember(settings) { mutableStateOf(settings.mode) }
  // The host link is not keyed on settings, so typed text survives a settings update.
  var link by remember { mutableStateOf("") }
  Column(Modifier.verticalScroll(rememberScrollState())) {
    // Numbers are edited as text and parsed only when Save is pressed.
    SettingField("Age weight", ageWeight) { ageWeight = it }
    SettingField("Veto threshold", vetoThreshold) { vetoThreshold = it }
    SettingField("Voters needed for a veto", minVoters) { minVoters = it }
    SettingField("Pending songs per guest", maxPending) { maxPending = it }
    SettingField("Share of guests to skip", skipFraction) { skipFraction = it }
    SettingSwitch("Allow explicit", allowExplicit) { allowExplicit = it }
    SettingSwitch("Guests may vote to skip", allowGuestSkip) { allowGuestSkip = it }
    SettingSwitch("Fallback when nothing is playable", fallbackEnabled) { fallbackEnabled = it }
    Spacer(Modifier.height(8.dp))
    Text("FALLBACK GENRE", color = Party.muted, style = MaterialTheme.typography.labelSmall)
    // Tapping a genre only selects it locally, and it is sent when Save is pressed. The selected
    // genre is drawn in the cue colour.
    genres.forEach { genre ->
      Text(
        genre.name,
        color = if (genre.id == fallbackGenreId) Party.cue else Party.paper,
        modifier = Modifier.fillMaxWidth().clickable { fallbackGenreId = genre.id }.padding(vertical = 6.dp),
      )
    }
    Spacer(Modifier.height(8.dp))
    Text("MODE", color = Party.muted, style = MaterialTheme.typography.labelSmall)
    Row {
      // Mode names are shown lower-cased with spaces, so ANY_VIDEO reads "any video".
      PartyMode.entries.forEach { option ->
        TextButton(onClick = { mode = option }) {
          Text(
            option.name.lowercase().replace('_', ' '),
            color = if (option == mode) Party.cue else Party.muted,
          )
        }
      }
    }
    // Builds an edited copy and sends only the differences. For example, an age weight typed as
    // "1,5" fails to parse, keeps the party's value and so drops out of the patch.
    Button(
      onClick = {
        // A number that doesn't parse keeps the value the party has.
        val edited = settings.copy(
          ageWeight = ageWeight.toDoubleOrNull() ?: settings.ageWeight,
          vetoThreshold = vetoThreshold.toIntOrNull() ?: settings.vetoThreshold,
          minVotersForVeto = minVoters.toIntOrNull() ?: settings.minVotersForVeto,
          maxPendingPerGuest = maxPending.toIntOrNull() ?: settings.maxPendingPerGuest,
          allowExplicit = allowExplicit,
          allowGuestSkip = allowGuestSkip,
          skipVoteFraction = skipFraction.toDoubleOrNull() ?: settings.skipVoteFraction,
          fallbackGenreId = fallbackGenreId,
          fallbackEnabled = fallbackEnabled,
          mode = mode,
        )
        onSaveSettings(settingsPatch(settings, edited))
      },
      colors = ButtonDefaults.buttonColors(containerColor = Party.cue, contentColor = Party.room),
    ) { Text("Save settings") }
    Spacer(Modifier.height(16.dp))
    HorizontalDivider(color = Party.rule)
    Spacer(Modifier.height(8.dp))
    Row {
      // Both buttons call straight through here, with no confirmation step like the top bar's
      // Forget.
      TextButton(onClick = onEndParty) { Text("End party", color = Party.alert) }
      TextButton(onClick = onForget) { Text("Forget") }
    }
    SettingField("Host link", link) { link = it }
    // Sends the host link exactly as typed. The button is disabled while the text is blank.
    TextButton(onClick = { onUseLink(link) }, enabled = link.isNotBlank()) { Text("Open this host link") }
    Spacer(Modifier.height(8.dp))
    Text("Server: $serverUrl", color = Party.muted, style = mono, fontSize = 12.sp)
  }
}
