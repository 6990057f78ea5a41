package dev.quabebex.housewarming.ui

import androidx.compose.ui.graphics.Color

// --- "The Housewarming" palette ------------------------------------------
// A warm near-black background, an orange accent, a cold blue and a
// red for errors.

object Party {
    /**
     * Values are 0xAARRGGBB; the leading FF makes every color fully opaque.
     */
    val room = Color(0xFF14100E)       // base background — near-black, warm undertone
    val riser = Color(0xFF1E1815)      // lifted surfaces
    /**
     * riser2, rule, muted and cold are not mapped into the theme's color scheme.
     */
    val riser2 = Color(0xFF272019)

    val rule = Color(0xFF3A2E27)

    val paper = Color(0xFFF5EDE3)      // primary text
    val muted = Color(0xFFA5917E)

    // Accent — used as the primary color of the theme.
    val cue = Color(0xFFFF8A2B)

    val cold = Color(0xFF7FA6C4)

    // Red — used as the error color of the theme.
    val alert = Color(0xFFE4576B)
}
