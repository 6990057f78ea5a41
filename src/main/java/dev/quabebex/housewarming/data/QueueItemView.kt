/*
 * Holds one queue entry decoded by kotlinx.serialization, mapping the snake_case JSON keys through
 * SerialName.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, with state falling back to
 * "pending".
 */
@Serializable
data class QueueItemView(
    val id: String = "",
    val item: MediaItem = MediaItem(),
    @SerialName("added_by") val addedBy: String = "",
    @SerialName("added_by_nickname") val addedByNickname: String = "",
    @SerialName("added_at") val addedAt: String = "",
    val state: String = "pending",
    val votes: Int = 0,
    val score: Double = 0.0,
    @SerialName("my_vote") val myVote: Int = 0,
)
