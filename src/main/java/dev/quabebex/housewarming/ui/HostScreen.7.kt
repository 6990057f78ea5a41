package dev.quabebex.housewarming.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.quabebex.housewarming.data.QueueItemView
import dev.quabebex.housewarming.data.StateSnapshot

/** A straight score bar as the vote indicator: filled part = this song's share of the top score. */
@Composable
private fun VoteBar(score: Double, maxScore: Double, modifier: Modifier = Modifier) {
    // Dividing by at least 1.0 avoids a zero divide and keeps tiny top scores from filling the
    // bar: a top score of 0.4 still fills only 40%. Score 3 against a top of 6 fills half, and
    // negative scores draw empty.
    val frac = (score / maxScore.coerceAtLeast(1.0)).coerceIn(0.0, 1.0).toFloat()
    Canvas(modifier) {
        // A corner radius equal to the bar height gives fully rounded ends, and the filled part
        // below uses the same radius so its ends match.
        drawRoundRect(Party.ink3, size = size, cornerRadius = CornerRadius(size.height, size.height))
        drawRoundRect(
            Brush.horizontalGradient(listOf(Party.hot, Party.cue)),
            size = size.copy(width = size.width * frac),
            cornerRadius = CornerRadius(size.height, size.height),
        )
    }
}

/** Progress fraction, clamped to 0..1 so the bar can't overfill. */
private fun nowPlayingProgress(positionS: Int, duration: Int): Float =
    (positionS.toFloat() / duration).coerceIn(0f, 1f)

/** Animated equalizer bars, shown next to the now-playing card. */
@Composable
private fun NowPlayingIndicator() {
    val transition = rememberInfiniteTransition(label = "vu")
    // Each bar gets its own period (520, 710 and 900 ms), so the three drift out of phase instead
    // of moving together.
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
        bars.forEachIndexed { i, h ->
            val barHeight = size.height * h.value
            // Bars start at 0, 12 and 24 dp: one bar width plus one gap per step.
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
        HostTab.entries.forEach { tab ->
            TextButton(
                onClick = { onSelect(tab) },
                modifier = Modifier.weight(1f),
            ) {
                // Only the selected tab uses the accent colour; every tab shares the row width
                // equally through weight(1f).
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
    // This check must stay ahead of the maxOf call below.
    if (snapshot.queue.isEmpty()) {
        Text(
            "Nothing queued. The chart takes over when the room goes quiet.",
            color = Party.muted,
            fontSize = 14.sp,
        )
        return
    }
    // maxOf throws on an empty list, so this relies on the early return above; the 1.0 floor
    // matches the one in VoteBar.
    val maxScore = snapshot.queue.maxOf { it.score }.coerceAtLeast(1.0)
    LazyColumn {
        itemsIndexed(snapshot.queue) { _, item ->
            QueueRow(
                item = item,
                maxScore = maxScore,
                onRemove = { onRemove(item.spotifyId) },
                onFix = { onFix(item) },
            )
        }
    }
}

@Composable
private fun QueueRow(item: QueueItemView, maxScore: Double, onRemove: () -> Unit, onFix: () -> Unit) {
    // Each row keeps its own menu flag, held across recompositions of that row.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CartThumb(item.imageUrl, item.title, modifier = Modifier.size(48.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${item.artist} · ${item.requestedBy}",
                color = Party.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(4.dp))
            VoteBar(item.score, maxScore, Modifier.fillMaxWidth(0.7f).height(3.dp))
        }
        TextButton(onClick = onFix) { Text("I missed") }
        Box {
            TextButton(onClick = { menu = true }) { Text("...") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The menu closes before the removal callback runs, so it is not left expanded
                // over the list.
                DropdownMenuItem(
                    text = { Text("Remove") },
                    onClick = { menu = false; onRemove() },
                )
            }
        }
    }
}
