/*
 * Wraps genre records under a "genres" key; a missing key decodes as an empty list.
 */
package dev.quabebex.housewarming.data

import kotlinx.serialization.Serializable

@Serializable
data class GenreList(
    val genres: List<Genre> = emptyList(),
)
