package dev.quabebex.housewarming.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen panel asking the user to deal with [reason] on screen; [onResume] is called
 * when they press the button to carry on.
 */
@Composable
private fun AttentionOverlay(reason: String, onResume: () -> Unit) {
    // Filling the screen with the room colour at 0.96 alpha draws over the page but still leaves
    // it faintly visible underneath.
    Box(
        Modifier.fillMaxSize().background(Party.room.copy(alpha = 0.96f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Needs you for a moment", color = Party.paper, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(10.dp))
            Text(
                "The page is showing a $reason. Deal with it on screen, then carry on — the choice is remembered.",
                color = Party.muted, fontSize = 15.sp,
            )
            Spacer(Modifier.height(20.dp))
            // The overlay never hides itself. Pressing this only calls onResume, so the caller has
            // to stop composing it at that point.
            Button(
                onClick = onResume,
                colors = ButtonDefaults.buttonColors(containerColor = Party.cue, contentColor = Party.room),
            ) { Text("I've handled it") }
        }
    }
}
