package dev.quabebex.housewarming.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Covers the room when playback stalls, showing the reason so the host always has a clear move:
 * resume playback, or jump to the next song.
 */
@Composable
private fun StalledOverlay(reason: String, onResume: () -> Unit, onSkip: () -> Unit) {
    // Alpha .96 leaves the room colour nearly opaque, so only a faint trace of the screen beneath
    // shows through.
    Box(
        Modifier
            .fillMaxSize()
            .background(Party.room.copy(alpha = .96f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(32.dp), Arrangement.Top, Alignment.CenterHorizontally) {
            Text("The music stopped", color = Party.paper, style = MaterialTheme.typography.displayLarge)
            Spacer(Modifier.height(10.dp))
            // The reason is placed mid-sentence before a period, so it should be a lowercase
            // clause with no end punctuation. An empty reason renders as "Because .".
            Text("Because $reason.", color = Party.muted, fontSize = 15.sp)
            Spacer(Modifier.height(24.dp))
            // Resume is the filled, 60dp-tall primary action. Skip sits below it as a quieter text
            // button.
            Button(
                onResume,
                colors = ButtonDefaults.buttonColors(containerColor = Party.cue, contentColor = Party.room),
                modifier = Modifier.height(60.dp),
            ) { Text("Resume playback") }
            Spacer(Modifier.height(10.dp))
            TextButton(onSkip) { Text("Skip to next") }
        }
    }
}
