/*
 * Decodes the guest identity from a join reply using kotlinx.serialization.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode as empty or false instead of
 * failing.
 */
@Serializable
data class JoinResponse(
    @SerialName("guest_id") val guestId: String = "",
    val nickname: String = "",
    @SerialName("is_host") val isHost: Boolean = false,
)
