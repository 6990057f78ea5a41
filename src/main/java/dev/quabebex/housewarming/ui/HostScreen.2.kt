package dev.quabebex.housewarming.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.quabebex.housewarming.data.QueueItemView
import dev.quabebex.housewarming.player.WebPlayer

@Composable
fun HostScreen(
    ui: UiState,
    player: WebPlayer,
    onSetWarmth: (Int) -> Unit,
    onFix: (queueItemId: String, link: String) -> Unit,
    onSettings: () -> Unit,
    onUnlockAudio: () -> Unit,
    onSkipCurrent: () -> Unit,
    onTabChange: (HostTab) -> Unit,
    onToggleSystemBars: () -> Unit = {},
    onSeekProgress: (Float) -> Unit = {},
) {
    // Tab choice lives only here (not restored by remember after the activity is recreated); each
    // tab's onSelectTab sets it and reports the change through onTabChange.
    var tab by remember { mutableStateOf(HostTab.PARTY) }
    // Non-null while the fix modal is open for that queue item; also hides the warmth rail.
    var fixing by remember { mutableStateOf<QueueItemView?>(null) }
    var videoOpen by remember { mutableStateOf(false) }
    // A missing room counts as locked, so the start overlay stays up until the room reports an
    // unlock time; keyed on that value so it updates when the time arrives.
    val unlocked = remember(ui.room?.audioUnlockedAt) { ui.room?.audioUnlockedAt != null }

    // Children of this Box stack in source order, so later ones draw on top: tabs, then the rail,
    // the start overlay, the offline banner, and the modals last.
    Box(modifier = Modifier.fillMaxSize().background(Party.room)) {
        AnimatedContent(
            targetState = tab,
            label = "hostTab"
        ) { current ->
            when (current) {
                HostTab.PARTY -> PartyView(
                    nowPlaying = ui.nowPlaying,
                    upNext = ui.upNext,
                    currentIssueCount = ui.currentIssueCount,
                    onSkip = onSkipCurrent,
                    onSettings = onSettings,
                    onShowVideo = { videoOpen = !videoOpen },
                    onSeekProgress = onSeekProgress,
                    seekBarsVisible = ui.systemBarsVisible,
                    onShowBars = onToggleSystemBars,
                    onSelectTab = { next ->
                        tab = next
                        onTabChange(next)
                    },
                )

                HostTab.QUEUE -> QueueView(
                    queue = ui.queue,
                    onFix = { fixing = it },
                    onSelectTab = { next ->
                        tab = next
                        onTabChange(next)
                    },
                )

                HostTab.REQUEST -> RequestPickerView(
                    requestable = ui.requestable,
                    connected = ui.connected,
                    hostDegraded = ui.hostDegraded,
                    onSubmitFix = onFix,
                    onSelectTab = { next ->
                        tab = next
                        onTabChange(next)
                    },
                )
            }
        }

        // Warmth dial docked to the bottom; hidden while a panel is open.
        if (fixing == null && !videoOpen) {
            // Only drawn when neither the fix modal nor the video modal is open, so it never
            // overlaps them.
            WarmthRail(
                target = ui.warmth,
                current = ui.currentWarmth,
                onChange = onSetWarmth,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Audio-unlock overlay, shown until audio has been unlocked.
        if (!unlocked) {
            StartOverlay(onUnlock = onUnlockAudio)
        }

        // Offline banner.
        if (!ui.connected) {
            Text(
                text = "Keep the audio plugged in and this screen in front.",
                color = Party.muted,
                modifier = Modifier
                    .padding(top = 14.dp)
                    .background(Party.room)
                    .padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }

        AnimatedVisibility(visible = fixing != null) {
            // A delegated state var can't be smart-cast, so the item is unwrapped here rather than
            // read with !!.
            fixing?.let { item ->
                FixModal(
                    item = item,
                    onClose = { fixing = null },
                    onSubmit = { link ->
                        onFix(item.id, link)
                        fixing = null
                    },
                )
            }
        }

        AnimatedVisibility(visible = videoOpen) {
            // The player's WebView is passed as a lambda so it is read when the modal composes it.
            VideoModal(
                webView = { player.webView },
                onClose = { videoOpen = !videoOpen },
            )
        }
    }
}

enum class HostTab { PARTY, QUEUE, REQUEST }

@Composable
private fun StartOverlay(onUnlock: () -> Unit) {
    // Slightly translucent so the party screen shows faintly behind it while the overlay still
    // takes every tap.
    Box(
        modifier = Modifier.fillMaxSize().background(Party.room.copy(alpha = 0.96f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "Start the music",
                style = MaterialTheme.typography.displayLarge,
                color = Party.paper,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Tap once. Everything after this plays on its own — keep the device plugged in and this screen in front.",
                color = Party.muted,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onUnlock,
                colors = ButtonDefaults.buttonColors(containerColor = Party.cue, contentColor = Party.room),
                modifier = Modifier.height(64.dp),
            ) { Text("Tap to start the party", fontSize = 17.sp) }
        }
    }
}
