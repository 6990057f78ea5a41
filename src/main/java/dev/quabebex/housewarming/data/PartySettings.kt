package dev.quabebex.housewarming.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tunable knobs for a party.
 */
@Serializable
data class PartySettings(
    @SerialName("age_weight") val ageWeight: Double = 0.5,
    @SerialName("veto_threshold") val vetoThreshold: Int = -3,
    @SerialName("min_voters_for_veto") val minVotersForVeto: Int = 3,
    @SerialName("max_pending_per_guest") val maxPendingPerGuest: Int = 2,
    @SerialName("allow_explicit") val allowExplicit: Boolean = true,
    @SerialName("allow_guest_skip") val allowGuestSkip: Boolean = false,
    @SerialName("skip_vote_fraction") val skipVoteFraction: Double = 0.5,
    @SerialName("fallback_genre_id") val fallbackGenreId: Int = 0,
    @SerialName("fallback_enabled") val fallbackEnabled: Boolean = true,
    val mode: PartyMode = PartyMode.MUSIC,
)
