package dev.quabebex.housewarming.player

/** What the page reports back. Sent from JavaScript. */
sealed interface PlaybackEvent {

    /** The page has arrived at `url` and playback has begun. */
    data class Started(val url: String, val durationS: Double) : PlaybackEvent

    /** A message from the page, such as an advert starting or ending. */
    data class Note(val message: String) : PlaybackEvent

    /**
     * Sent about every half second while no advert is showing. Both values are in seconds and fall
     * back to 0 when the page reports none.
     */
    data class Progress(val positionS: Double, val durationS: Double, val paused: Boolean) : PlaybackEvent

    /** The track is about to end. */
    data object Finishing : PlaybackEvent

    /** Playback stopped moving. */
    data class Stalled(val reason: String) : PlaybackEvent

    /** Needs something only a human can provide, such as a cookie consent dialogue. */
    data class NeedsAttention(val reason: String) : PlaybackEvent

    /** Error reported by the page. */
    data class Failed(val reason: String, val code: Int) : PlaybackEvent
}
