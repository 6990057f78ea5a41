/*
 * Keeps the process alive as a foreground service with an ongoing, low-importance notification
 * that shows caller-supplied text or a fallback line. Callers go through the companion's start and
 * stop rather than raw intents. Each start re-posts under the same notification id, so a later
 * start replaces the text. Tapping the notification opens MainActivity.
 */
package dev.quabebex.housewarming.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import dev.quabebex.housewarming.MainActivity
import dev.quabebex.housewarming.R

/**
 * The foreground service that keeps the process - and so the web view that is
 * playing the video - alive when the app is backgrounded or the screen turns off.
 *
 * It does so by showing an ongoing notification, optionally with a custom text.
 */
class PlaybackService : Service() {

    /**
     * Binding is refused; the service runs only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT)
        // Android stops an app whose service, launched by startForegroundService, does not call
        // startForeground soon after, so this runs on every delivery.
        startForeground(NOTIFICATION_ID, buildNotification(text))
        // After the system kills and recreates a sticky service, the intent is null, so the
        // fallback text appears.
        return START_STICKY
    }

    private fun buildNotification(text: String?): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL, "Party playback", NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shown while a party is playing."
            setShowBadge(false)
        }
        // Recreating an existing channel id does nothing, so calling this on every build is
        // harmless.
        manager.createNotificationChannel(channel)

        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return Notification.Builder(this, CHANNEL)
            .setContentTitle("Housewarming")
            .setContentText(text ?: "The party is running")
            .setSmallIcon(R.drawable.ic_note)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "playback"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_TEXT = "text"

        fun start(context: Context, text: String?) {
            // A null text becomes a null extra and is read back as null at the start command.
            val intent = Intent(context, PlaybackService::class.java).putExtra(EXTRA_TEXT, text)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackService::class.java))
        }
    }
}
