/*
 * Holds one serializable snapshot of party state; every property has a default, so decoding
 * tolerates missing keys.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three properties read snake_case keys through SerialName, and me stays null when absent.
 */
@Serializable
data class StateSnapshot(
    val party: PartyRef = PartyRef(),
    val settings: PartySettings = PartySettings(),
    @SerialName("now_playing") val nowPlaying: NowPlaying = NowPlaying(),
    val queue: List<QueueItemView> = emptyList(),
    @SerialName("guest_count") val guestCount: Int = 0,
    @SerialName("active_guests") val activeGuests: Int = 0,
    val me: Me? = null,
    val quota: Quota = Quota(),
    val warnings: List<String> = emptyList(),
    val activity: List<ActivityEntry> = emptyList(),
)
