/*
 * Holds a playback snapshot that kotlinx.serialization decodes from JSON, mapping the snake_case
 * keys to camelCase properties.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, and an absent item
 * stays null.
 */
@Serializable
data class NowPlaying(
    val item: QueueItemView? = null,
    @SerialName("position_s") val positionS: Int = 0,
    val paused: Boolean = false,
    @SerialName("is_fallback") val isFallback: Boolean = false,
    @SerialName("skip_votes") val skipVotes: Int = 0,
    @SerialName("skip_votes_needed") val skipVotesNeeded: Int = 1,
    @SerialName("my_skip_vote") val mySkipVote: Boolean = false,
)
