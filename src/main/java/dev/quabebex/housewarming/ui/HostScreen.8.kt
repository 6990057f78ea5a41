package dev.quabebex.housewarming.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.quabebex.housewarming.data.QueueItemView
import kotlin.math.roundToInt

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
        // The rank is 1-based and padded to two digits: index 0 shows "01". From index 99 on, it
        // shows three digits.
        Text(
            (index + 1).toString().padStart(2, '0'),
            color = Party.muted,
            style = mono,
            fontSize = 13.sp,
        )
        Spacer(Modifier.width(12.dp))
        // The outer box is the full-height track; BottomStart makes the inner bar grow upward from
        // the bottom.
        Box(
            Modifier.width(4.dp).height(44.dp).background(Party.rule),
            contentAlignment = Alignment.BottomStart,
        ) {
            // Height follows the score, but colour follows net votes: below zero votes uses the
            // cold colour.
            Box(
                Modifier.width(4.dp)
                    .fillMaxHeight(heatFill(item.score, maxScore))
                    .background(if (item.votes < 0) Party.cold else Party.cue)
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the leftover width, so long text ellipsizes instead of
        // squeezing the score and Remove button.
        Column(Modifier.weight(1f)) {
            Text(
                item.item.title,
                color = if (item.item.isPlayable) Party.paper else Party.muted,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null subtitle still renders an empty line.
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
                // A null badge adds neither the spacer nor a label.
                statusBadge(item)?.let { (label, color) ->
                    Spacer(Modifier.width(8.dp))
                    // Failed/unavailable rows get a tappable "fix" label; other
                    // statuses keep the plain status label.
                    if (item.item.resolveStatus == "failed" || item.item.resolveStatus == "unavailable") {
                        Text(
                            "$label — FIX",
                            color = color,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.clickable { onFix(item) },
                        )
                    } else {
                        Text(label, color = color, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // Only positive scores get an explicit "+"; negative ones already carry "-". For example,
        // 4.6 shows "+5", -2.4 shows "-2" and 0 shows "0".
        Text(
            if (item.score > 0) "+${item.score.roundToInt()}" else item.score.roundToInt().toString(),
            color = Party.paper,
            style = mono,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
        )
        TextButton(onClick = { onRemove(item.trackId) }) { Text("Remove") }
    }
}
