/*
 * Serializable genre with an id and a name; either field may be absent when decoding, since both
 * have defaults.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val id: Int = 0,
    val name: String = "",
)
