package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the party is for; serialized as `music` or `any_video`.
 */
@Serializable
enum class PartyMode {
    @SerialName("music")
    MUSIC,

    @SerialName("any_video")
    ANY_VIDEO,
}
