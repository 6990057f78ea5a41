package dev.quabebex.housewarming.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import dev.quabebex.housewarming.data.StateSnapshot

// Draws the current track's artwork, title, subtitle, progress bar and any warnings.
@Composable
private fun NowPlaying(
    snapshot: StateSnapshot,
    positionS: Int,
) {
    val nowPlaying = snapshot.nowPlaying
    // This is null before the first track, so artwork, title and subtitle fall back to
    // placeholders.
    val item = nowPlaying.item
    Row(verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = item?.item?.artworkUrl,
            contentDescription = null,
            modifier = Modifier
                .size(96.dp)
                .clip(RectangleShape)
                .background(Party.riser2),
        )
        Spacer(Modifier.width(16.dp))
        // The weight lets the text take whatever width is left after the 96 dp artwork and 16 dp
        // gap.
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
            // The attribution line only appears once a track exists. A fallback track shows the
            // autopilot notice in place of the nickname.
            if (item != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (nowPlaying.isFallback) "Autopilot — nothing in the queue was playable" else "Added by ${item.addedByNickname}",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (nowPlaying.isFallback) Party.cue else Party.muted,
                )
            }
        }
    }

    // A missing or zero duration hides the whole progress row, so the division below never runs
    // with a zero divisor.
    val duration = item?.item?.durationS ?: 0
    if (duration > 0) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(mmss(positionS), fontSize = 12.sp, color = Party.muted, style = mono)
            Spacer(Modifier.width(10.dp))
            // The ratio is clamped so that a position past the end pins the bar full (200 s of 180
            // s gives 1.0) and a negative position pins it empty.
            LinearProgressIndicator(
                progress = { (positionS.toFloat() / duration).coerceIn(0f, 1f) },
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

    // Each warning gets its own row. An empty list draws nothing.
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
