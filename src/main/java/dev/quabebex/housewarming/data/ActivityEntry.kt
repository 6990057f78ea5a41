package dev.quabebex.housewarming.data

import kotlinx.serialization.Serializable

/** One activity entry, serialized as JSON. */
@Serializable
data class ActivityEntry(
    val at: String = "",
    val kind: String = "",
    val text: String = "",
    val bad: Boolean = false,
)
