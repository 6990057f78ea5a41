package dev.quabebex.housewarming.data

import kotlinx.serialization.Serializable

/** The party a state belongs to, as far as the host screen names it. */
@Serializable
data class PartyRef(
    val name: String = "",
)
