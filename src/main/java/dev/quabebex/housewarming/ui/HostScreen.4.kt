package dev.quabebex.housewarming.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.quabebex.housewarming.data.Connection
import dev.quabebex.housewarming.data.StateSnapshot

// The host screen's top bar. It lays out the party name and connection status beside the
// pause, skip, start and forget buttons, and shows the forget confirmation dialog when it
// is requested.
@Composable
private fun TopBar(
    snapshot: StateSnapshot?,
    connection: Connection,
    paused: Boolean,
    onStart: () -> Unit,
    onTogglePause: () -> Unit,
    onSkip: () -> Unit,
    onForget: () -> Unit,
) {
    val confirmForget = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives this column whatever width the four buttons leave, so a long party name
        // is cut to one ellipsized line instead of pushing the buttons off screen.
        Column(Modifier.weight(1f)) {
            Text(
                snapshot?.party?.name ?: "Housewarming",
                style = MaterialTheme.typography.headlineMedium,
                color = Party.paper,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This when is used as a value, so every Connection needs a label here.
            val label = when (connection) {
                Connection.LIVE -> "live"
                Connection.CONNECTING -> "connecting"
                Connection.POLLING -> "polling — the live stream is not getting through"
                Connection.OFFLINE -> "offline"
            }
            Text(
                buildString {
                    append(label)
                    // The count appears only once a snapshot exists, for example "live  ·  12
                    // here".
                    if (snapshot != null) append("  ·  ${snapshot.guestCount} here")
                },
                style = MaterialTheme.typography.labelSmall,
                color = if (connection == Connection.OFFLINE) Party.alert else Party.muted,
            )
        }
        // The button names the action it will take, so it reads "Resume" while paused.
        TextButton(onClick = onTogglePause) { Text(if (paused) "Resume" else "Pause") }
        TextButton(onClick = onSkip) { Text("Skip") }
        TextButton(onClick = onStart) { Text("Start") }
        // Forget only raises the confirmation flag. onForget runs only from the dialog's confirm
        // button, which clears the flag first, so the dialog is already closing when the deletion
        // starts.
        TextButton(onClick = { confirmForget.value = true }) { Text("Forget") }
    }

    if (confirmForget.value) {
        AlertDialog(
            onDismissRequest = { confirmForget.value = false },
            containerColor = Party.riser,
            title = { Text("Forget this party?") },
            text = {
                Text(
                    "Deletes ${snapshot?.guestCount ?: 0} guests' names, scores and round answers from this device and the server, and immediately tells them the party is over. There is no undo.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmForget.value = false
                    onForget()
                }) { Text("Forget it") }
            },
            dismissButton = { TextButton(onClick = { confirmForget.value = false }) { Text("Keep it") } },
        )
    }
}
