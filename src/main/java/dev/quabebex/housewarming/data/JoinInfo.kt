/*
 * Holds a guest URL and a short URL, read from the snake_case keys guest_url and short_url;
 * missing keys take the defaults.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinInfo(
    @SerialName("guest_url")
    val guestUrl: String = "",
    @SerialName("short_url")
    val shortUrl: String = "",
)
