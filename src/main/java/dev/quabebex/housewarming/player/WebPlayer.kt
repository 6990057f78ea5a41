/*
 * Wraps a single WebView as the party's track player and turns what the page reports into a stream
 * of playback events. play() loads a URL and resets the stall fields, and each page that finishes
 * loading gets the hook script injected. The hook's calls arrive on Bridge methods off the main
 * thread. Those methods push events into an unlimited channel that events reads, and they hand
 * position and pause changes to the main thread, where the self-reposting stallWatch reads them.
 * destroy() stops the watch, tears the page down and closes the channel, which ends the events
 * flow.
 */
package dev.quabebex.housewarming.player

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The party's player: one WebView that plays each track's page without a tap, with
 * [PlayerScripts.HOOK] injected to report back through the [PlayerScripts.BRIDGE] bridge.
 *
 * What the page reports comes out of [events]. The player watches for stalls itself: a started,
 * unpaused track whose position stops moving forward for [STALL_MS] raises [PlaybackEvent.Stalled].
 */
@SuppressLint("SetJavaScriptEnabled")
class WebPlayer(context: Context) {

    /** Unlimited, so no event sent from a bridge thread is lost before the collector takes it. */
    private val channel = Channel<PlaybackEvent>(Channel.UNLIMITED)
    /**
     * With receiveAsFlow, each event goes to one collector only, and the flow completes once
     * destroy closes the channel.
     */
    val events: Flow<PlaybackEvent> = channel.receiveAsFlow()

    /** The URL last handed to [play]. */
    var loadedUrl: String? = null
        private set

    /**
     * Both the stall watch and the bridge's state updates run through this main-looper handler,
     * which keeps the stall fields on one thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Stall watch, touched on the main thread only.
    private var started = false
    private var pagePaused = false
    private var stallReported = false
    /**
     * Starts at -1.0 so that a first report at position 0.0 already counts as forward movement,
     * because 0.0 is greater than -1.0 + 0.4.
     */
    private var lastPosition = -1.0
    private var lastProgressAt = 0L

    private val web = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every page that finishes loading, so each new track page gets the
                // hook again.
                view.evaluateJavascript(PlayerScripts.HOOK, null)
            }
        }
        addJavascriptInterface(Bridge(), PlayerScripts.BRIDGE)
    }

    /**
     * Runs every 5 s and reposts itself until destroy removes it. stallReported limits each stall
     * to one event until forward progress or a new play clears it. For example, a check that finds
     * 25 000 ms since the last progress reports "has not moved for 25 seconds", with the seconds
     * cut down by integer division.
     */
    private val stallWatch = object : Runnable {
        override fun run() {
            val still = SystemClock.uptimeMillis() - lastProgressAt
            if (started && !pagePaused && !stallReported && still > STALL_MS) {
                stallReported = true
                channel.trySend(PlaybackEvent.Stalled("the video has not moved for ${still / 1000} seconds"))
            }
            main.postDelayed(this, 5_000)
        }
    }

    init {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }
        // The first check comes 5 s after construction, and checks do nothing until the page has
        // reported started.
        main.postDelayed(stallWatch, 5_000)
    }

    /**
     * Loads [url] and records it as [loadedUrl]. The page plays without a gesture, so a tap
     * ([userInitiated]) and a snapshot start it alike.
     */
    fun play(url: String, userInitiated: Boolean = false) {
        loadedUrl = url
        // Clearing started means the new track cannot be called stalled until its page reports
        // started, however long the page takes to load.
        started = false
        pagePaused = false
        stallReported = false
        lastPosition = -1.0
        lastProgressAt = SystemClock.uptimeMillis()
        web.loadUrl(url)
    }

    fun setPaused(paused: Boolean) {
        pagePaused = paused
        // The stall clock starts afresh, so a resumed track has time to move again.
        lastProgressAt = SystemClock.uptimeMillis()
        web.evaluateJavascript(PlayerScripts.pause(paused), null)
    }

    /** The WebView the player plays in, out of any parent an earlier screen gave it. */
    fun loadPlayer(): WebView {
        (web.parent as? ViewGroup)?.removeView(web)
        return web
    }

    fun destroy() {
        // Removing the watch first stops it from reposting itself on a destroyed player. The
        // teardown script runs while the WebView still exists, and closing the channel last ends
        // the events flow. After that, trySend calls from the bridge fail without throwing.
        main.removeCallbacks(stallWatch)
        web.evaluateJavascript(PlayerScripts.TEARDOWN, null)
        (web.parent as? ViewGroup)?.removeView(web)
        web.destroy()
        channel.close()
    }

    /** What [PlayerScripts.HOOK] calls. Its methods run on a background thread. */
    private inner class Bridge {
        @JavascriptInterface
        fun started(url: String, durationS: Double) {
            // The flag and the clock are set on the main thread, where the watch reads them. The
            // event itself goes out at once, so a collector may see Started before the flag is
            // set.
            main.post { started = true; lastProgressAt = SystemClock.uptimeMillis() }
            channel.trySend(PlaybackEvent.Started(url, durationS))
        }

        @JavascriptInterface
        fun note(message: String) {
            channel.trySend(PlaybackEvent.Note(message))
        }

        @JavascriptInterface
        fun progress(positionS: Double, durationS: Double, paused: Boolean) {
            // For example, reports of 5.0 and then 5.3 leave the clock where 5.0 set it, because
            // 5.3 is not past 5.4. Only a report of 5.5 or more restarts the clock and clears a
            // reported stall.
            main.post {
                pagePaused = paused
                // Only forward movement counts; the page reports about every half second.
                if (positionS > lastPosition + 0.4) {
                    lastPosition = positionS
                    lastProgressAt = SystemClock.uptimeMillis()
                    stallReported = false
                }
            }
            channel.trySend(PlaybackEvent.Progress(positionS, durationS, paused))
        }

        @JavascriptInterface
        fun finishing(positionS: Double, durationS: Double) {
            channel.trySend(PlaybackEvent.Finishing)
        }

        @JavascriptInterface
        fun needsAttention(reason: String) {
            channel.trySend(PlaybackEvent.NeedsAttention(reason))
        }

        @JavascriptInterface
        fun failed(reason: String, code: Int) {
            channel.trySend(PlaybackEvent.Failed(reason, code))
        }
    }

    private companion object {
        /** No forward movement for this long = stalled, as in the spike. */
        const val STALL_MS = 20_000L
    }
}
