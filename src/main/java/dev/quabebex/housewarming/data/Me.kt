/*
 * Decodes the current guest's profile, including a pending_used count, using
 * kotlinx.serialization.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to the defaults, so pendingUsed reads as zero when the JSON omits it.
 */
@Serializable
data class Me(
    @SerialName("guest_id") val guestId: String = "",
    val nickname: String = "",
    @SerialName("is_host") val isHost: Boolean = false,
    @SerialName("pending_used") val pendingUsed: Int = 0,
)
