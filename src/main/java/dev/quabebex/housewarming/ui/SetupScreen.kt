/*
 * Renders the setup screen as one scrolling column with a party-name field and start button, a
 * collapsible host-link entry, and a hidden server editor. All input lives in local Compose state,
 * and the screen never acts on it itself: it hands the raw strings to the caller through onCreate,
 * onLink and onServer. The caller drives the screen back through three values. Error appears under
 * the name field, busy locks the create path and shows a spinner, and server feeds both the footer
 * label and the editor's starting text.
 */
package dev.quabebex.housewarming.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Two doors, one screen. The default is "name a party" — the host app leads with creating.
 * Joining an existing party from a host link is tucked behind a plain toggle.
 *
 * This is also where the *server* is decided: a quiet line shows the server being used, and a
 * five-tap easter egg on that line reveals an editor for it.
 */
@Composable
fun SetupScreen(
    error: String?,
    server: String,
    busy: Boolean,
    onCreate: (name: String) -> Unit,
    onLink: (link: String) -> Unit,
    onServer: (String) -> Unit,
) {
    // Plain remember keeps these values across recompositions only; they start over if SetupScreen
    // leaves composition.
    var name by remember { mutableStateOf("") }
    var link by remember { mutableStateOf("") }
    var showLink by remember { mutableStateOf(false) }
    // Counts taps on the footer line and is never reset here, so once it reaches 5 the developer
    // editor stays open for as long as this state lives.
    var devTaps by remember { mutableIntStateOf(0) }
    // Keyed on `server`, so the field is re-seeded whenever the server in use changes.
    var devServer by remember(server) { mutableStateOf(server) }
    val host = server.removePrefix("https://").removePrefix("http://")

    // The background is applied before verticalScroll so it covers the viewport, while the padding
    // comes after it and so scrolls with the content.
    Column(
        modifier =
            Modifier.fillMaxSize()
                .background(Party.room)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(32.dp))
        Text("HOUSEWARMING", color = Party.muted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        Text("Start the\nparty.", color = Party.paper, style = MaterialTheme.typography.displayLarge)
        Spacer(Modifier.height(16.dp))
        Text(
            "Name it, and this device becomes the player. Guests scan a code to " +
                "add and vote.",
            color = Party.muted,
            fontSize = 15.sp,
        )

        Spacer(Modifier.height(28.dp))
        // Disabled while busy, so the name stays frozen alongside the disabled start button.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Party name") },
            placeholder = { Text("Housewarming") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            singleLine = true,
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Party.paper,
                    unfocusedTextColor = Party.paper,
                    focusedBorderColor = Party.cue,
                    unfocusedBorderColor = Party.rule,
                ),
        )
        // Only the caller decides when this message appears or clears; it sits between the name
        // field and the start button.
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(error, color = Party.alert, fontSize = 14.sp)
        }
        Spacer(Modifier.height(20.dp))
        // The name is passed as typed, untrimmed. The button needs at least one non-whitespace
        // character, so an empty field keeps it disabled and the placeholder is never submitted on
        // its own.
        Button(
            onClick = { onCreate(name) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = name.isNotBlank() && !busy,
            colors = ButtonDefaults.buttonColors(containerColor = Party.cue, contentColor = Party.room),
        ) {
            // The spinner replaces the label while busy, and the button is disabled at the same
            // time, so it cannot be tapped twice.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Party.room, strokeWidth = 2.dp)
            } else {
                Text("Start the party", fontSize = 17.sp)
            }
        }

        Spacer(Modifier.height(32.dp))
        HorizontalDivider(color = Party.rule)
        Spacer(Modifier.height(16.dp))

        // The same text opens and closes the link section, and its wording flips to match which
        // state is showing.
        Text(
            text = if (showLink) "Join a party someone already made" else "Already have a host link?",
            modifier = Modifier.clickable { showLink = !showLink },
            color = Party.muted,
            fontSize = 14.sp,
        )

        // Collapsing hides the field but keeps link in state, so reopening shows the earlier text.
        if (showLink) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = link,
                onValueChange = { link = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Host link") },
                placeholder = { Text("Paste the host link") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                singleLine = true,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Party.paper,
                        unfocusedTextColor = Party.paper,
                        focusedBorderColor = Party.cue,
                        unfocusedBorderColor = Party.rule,
                    ),
            )
            Spacer(Modifier.height(10.dp))
            // Sends the link exactly as pasted and is enabled whenever the link is non-blank.
            OutlinedButton(
                onClick = { onLink(link) },
                modifier = Modifier.fillMaxWidth(),
                enabled = link.isNotBlank(),
            ) {
                Text("Open from a host link")
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "Easier: open that party's host page on this device and tap " +
                    "\"Open in the Android app\".",
                color = Party.muted,
                fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(24.dp))
        // Each tap adds one and the fifth reveals the editor below; later taps keep counting but
        // change nothing.
        Text(
            text = "v0.2 · parties start on $host",
            modifier = Modifier.clickable { devTaps++ },
            color = Party.rule,
            style = MaterialTheme.typography.labelSmall,
        )

        if (devTaps >= 5) {
            Spacer(Modifier.height(12.dp))
            Text("DEVELOPER", color = Party.muted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(4.dp))
            Text(
                "Point this device at another server. Leave it empty to go " +
                    "back to the deployed one.",
                color = Party.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Shows the full server string, scheme included, unlike the footer label.
            OutlinedTextField(
                value = devServer,
                onValueChange = { devServer = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("https://party.example") },
                singleLine = true,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Party.paper,
                        unfocusedTextColor = Party.paper,
                        focusedBorderColor = Party.cue,
                        unfocusedBorderColor = Party.rule,
                    ),
            )
            Spacer(Modifier.height(8.dp))
            // Always enabled, so an empty or blank field is passed to onServer as is, and the
            // caller decides what empty means.
            OutlinedButton(
                onClick = { onServer(devServer) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Use this server")
            }
        }
        // Keeps the last control off the bottom edge when scrolled to the end.
        Spacer(Modifier.height(32.dp))
    }
}
