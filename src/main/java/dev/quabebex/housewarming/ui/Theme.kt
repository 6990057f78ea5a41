/*
 * Wraps content in a Material 3 theme whose dark color scheme maps Party palette colors onto roles
 * and whose typography overrides five text styles, while a standalone monospace style is exposed
 * separately.
 */
package dev.quabebex.housewarming.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not listed here keep the defaults of darkColorScheme; text drawn on the orange primary
 * uses the near-black room color.
 */
private val scheme = darkColorScheme(
    primary = Party.cue,
    onPrimary = Party.room,
    background = Party.room,
    onBackground = Party.paper,
    surface = Party.riser,
    onSurface = Party.paper,
    error = Party.alert,
)

/**
 * Public and outside the typography, so callers apply it directly.
 */
val mono = TextStyle(fontFamily = FontFamily.Monospace, letterSpacing = 0.sp)

/**
 * Only these five styles are overridden; other Typography slots keep Material defaults, and
 * negative spacing tightens the large headings.
 */
private val typography = Typography(
    displayLarge = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 40.sp,
        letterSpacing = (-1).sp,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 26.sp,
        letterSpacing = (-0.5).sp,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
    ),
    bodyMedium = TextStyle(fontSize = 15.sp),
    labelSmall = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
        letterSpacing = 2.sp,
    ),
)

@Composable
fun HousewarmingTheme(content: @Composable () -> Unit) {
    // The theme is always dark.
    // Scheme and typography are built once at file level and shared by every call.
    MaterialTheme(colorScheme = scheme, typography = typography, content = content)
}
