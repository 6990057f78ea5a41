/*
 * Describes a serializable media entry whose JSON keys are snake_case and whose fields all have
 * defaults, with two derived checks.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaItem(
    val provider: String = "music",
    @SerialName("provider_id") val providerId: String = "",
    val title: String = "",
    val subtitle: String? = null,
    @SerialName("duration_s") val durationS: Int = 0,
    @SerialName("artwork_url") val artworkUrl: String? = null,
    val explicit: Boolean = false,
    @SerialName("play_url") val playUrl: String? = null,
    @SerialName("resolve_status") val resolveStatus: String = "pending",
) {
    /**
     * Needs both resolved status and a non-blank URL; a default item (pending, null URL) fails.
     */
    val isPlayable: Boolean get() = resolveStatus == "resolved" && !playUrl.isNullOrBlank()
    /**
     * Zero, the default, and negatives count as unknown.
     */
    val hasKnownDuration: Boolean get() = durationS > 0
}
