package dev.quabebex.housewarming.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import dev.quabebex.housewarming.data.StateSnapshot

/**
 * Shows the action a tap will take, not the current state: "Play" while paused.
 */
@Composable
private fun RowScope.PlayPauseLabel(paused: Boolean) {
    Text(
        if (paused) "Play" else "Pause",
        color = Party.cue,
        fontWeight = FontWeight.SemiBold,
    )
}

// Opens the forget confirmation dialog.
private fun openForgetConfirm(confirmForget: MutableState<Boolean>) {
    confirmForget.value = true
}

// Closes the forget confirmation dialog when it is dismissed.
private fun dismissForgetConfirm(confirmForget: MutableState<Boolean>) {
    confirmForget.value = false
}

// Body of the forget confirmation: the party keeps running, this device just stops hosting it
// and its music stops.
@Composable
private fun ForgetMessage(snapshot: StateSnapshot?) {
    // Falls back to a generic name when there is no snapshot, party or name yet.
    val name = snapshot?.party?.name ?: "This party"
    Text(
        "$name keeps running — this device just stops hosting it, and the music stops with it." +
            "\n\n" +
            "You can start a new party straight away, or use a host link to pick this one back up.",
        color = Party.muted,
    )
}

@Composable
private fun ForgetConfirmButton(onForget: () -> Unit, confirmForget: MutableState<Boolean>) {
    // Closes the dialog before forgetting, so the confirmation is already dismissed whatever
    // onForget does next.
    TextButton(onClick = {
        confirmForget.value = false
        onForget()
    }) { Text("Leave it be", fontWeight = FontWeight.Bold) }
}

@Composable
private fun DismissConfirmButton(confirmForget: MutableState<Boolean>) {
    // Only closes the dialog; nothing is forgotten.
    TextButton(onClick = { confirmForget.value = false }) { Text("Cancel") }
}
