/*
 * Holds usage counts and an exhausted flag decoded from JSON; absent fields default to zero or
 * false.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Quota(
    @SerialName("used_units") val usedUnits: Int = 0,
    @SerialName("daily_units") val dailyUnits: Int = 0,
    @SerialName("searches_left") val searchesLeft: Int = 0,
    val exhausted: Boolean = false,
)
