package dev.quabebex.housewarming.ui

import androidx.compose.ui.graphics.Color
import dev.quabebex.housewarming.data.QueueItemView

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
 * The fix handler gets the whole item view, not just its id.
 */
internal fun queueRowFixClick(onFix: (QueueItemView) -> Unit, item: QueueItemView) = onFix(item)

/**
 * Removal passes only the item's id, so the handler never receives the rest of the item.
 */
internal fun queueRowRemoveClick(onRemove: (String) -> Unit, item: QueueItemView) = onRemove(item.id)
