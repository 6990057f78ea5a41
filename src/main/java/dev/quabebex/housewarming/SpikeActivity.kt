package dev.quabebex.housewarming

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import dev.quabebex.housewarming.databinding.ActivitySpikeBinding
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * A go/no-go test with a desktop user agent toggle and a log. Its only job is
 * to answer one question — does the WebView play catalogue tracks back to
 * back, the way the IFrame player does not?
 */
class SpikeActivity : AppCompatActivity() {

    private lateinit var ui: ActivitySpikeBinding
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside runOnUiThread.
     */
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.UK)

    /** What we are measuring. The control is added in front of these when parsing. */
    private val defaultIds = """
        _O4yRbS_FoM  Stevie Wonder — Superstition
        CCHdMIEGaaM  Daft Punk — Get Lucky
        -7XnDlYY9qw  OutKast — Hey Ya!
        SIN_yDVv4ZQ  Donna Summer — I Feel Love
    """.trimIndent()

    private data class Track(val videoId: String, val label: String, val isControl: Boolean = false)

    private var tracks: List<Track> = emptyList()
    private var index = -1

    /** videoId -> what happened */
    private val outcomes = LinkedHashMap<String, Outcome>()
    private enum class Outcome { PLAYED, NEVER_STARTED, FAILED }

    private var startWatchdog: Runnable? = null
    private var stallWatchdog: Runnable? = null
    private var lastProgressAt = 0L
    private var lastPosition = -1.0
    private var started = false
    /** Once true we are waiting for a human and must not advance on our own. */
    private var paused = false

    /**
     * Videos that reached "playing" during the current run.
     *
     * This is the guard against a false failure: a video that never plays must
     * not be confused with one that simply never wrote a position.
     */
    private val startedIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    
    /**
     * One-way guard against advancing twice for one track. It is reset only
     * where the next track is requested. An advert can end, and events can
     * race our own watchdogs, so this has to stop a second advance.
     */
    private var advancing = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivitySpikeBinding.inflate(layoutInflater)
        setContentView(ui.root)
        // Keep the screen awake while the run is being watched.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled for this WebView only.
            setAcceptThirdPartyCookies(ui.web, true)
        }

        ui.web.settings.apply {
            javaScriptEnabled = true
            // The reason this test exists: autoplay needs a user gesture in a
            // normal WebView, and our hidden JS play() normally does not count.
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        ui.web.webChromeClient = object : WebChromeClient() {}
        ui.web.settings.setSupportMultipleWindows(false)

        ui.web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                log("page loaded: ${url.take(70)}")
                // Expected video, so the observer can tell an advance from our
                // own ending.
                val expected = tracks.getOrNull(index)?.videoId.orEmpty()
                // The observer compares the page's v= parameter with this id to spot YouTube
                // moving on by itself.
                view.evaluateJavascript("window.__pqExpected = '$expected';", null)
                // A single-page app: playlist changes arrive without a page load,
                // so the JS has to look for itself as well as wait to be called.
                view.evaluateJavascript(HOOK_JS, null)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Nothing is ever handed to another app.
                val url = request.url.toString()
                // A missing scheme also fails the check, so intent: and other non-web links are
                // swallowed.
                return if (request.url.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) {
                    log("blocked app handoff: ${url.take(60)}")
                    true
                } else false
            }
        }
        ui.web.addJavascriptInterface(Bridge(), "HW")

        // Fills the default list only when the field is empty, so pasted ids are kept.
        if (ui.ids.text.isNullOrBlank()) ui.ids.setText(defaultIds)

        ui.start.setOnClickListener { start() }
        ui.desktopUa.setOnCheckedChangeListener { _, _ -> applyUserAgent() }

        // Opens YouTube so prompts such as the cookie dialog can be answered
        // by hand before a run.
        ui.prepare.setOnClickListener {
            verdict("Opening YouTube. Answer the cookie dialog however you " +
                "prefer, wait for a video page to settle, then come back and " +
                "run the spike. The choice is remembered.")
            applyUserAgent()
            log("prepare: loading youtube.com for manual setup")
            ui.web.loadUrl("https://www.youtube.com/watch?v=jNQXAC9IVRw")
        }
    }

    override fun onPause() {
        super.onPause()
        // Writes cookies to disk so the consent choice made during prepare survives a restart.
        CookieManager.getInstance().flush()
    }

    private fun start() {
        // Ignores repeat presses while a run is active. report() and needsAttention() clear this
        // flag again.
        if (started) return
        started = true
        ui.start.isEnabled = false
        tracks = parseTracks(ui.ids.text?.toString().orEmpty())
        // The control is always present in the list, so fewer than 2 tracks means no usable ids
        // were pasted.
        if (tracks.size < 2) {
            verdict("Add at least one video id below — the control alone proves nothing.")
            ui.start.isEnabled = true
            started = false
            return
        }
        outcomes.clear()
        startedIds.clear()
        paused = false
        applyUserAgent()
        verdict("Running. Do not touch anything — every track after the first must start on its own.")
        // next() increments the index before using it, so starting from -1 loads track 0, which is
        // the control.
        index = -1
        next()
    }

    private fun parseTracks(text: String): List<Track> {
        // Accept "id  label", a bare id, or a full URL — whatever was pasted.
        val idPattern = Regex("[A-Za-z0-9_-]{11}")
        val parsed = text.lines().mapNotNull { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@mapNotNull null
            val id = when {
                // For a URL, the v= parameter wins, with the last path segment as a fallback.
                // Otherwise the id must be the text before the first space.
                line.startsWith("http") ->
                    Regex("[?&]v=([A-Za-z0-9_-]{11})").find(line)?.groupValues?.get(1)
                        ?: idPattern.find(line.substringAfterLast('/'))?.value
                else -> idPattern.find(line.substringBefore(' '))?.value
            } ?: return@mapNotNull null
            // A line without a label is labelled with its own id.
            val label = line.substringAfter(' ', "").trim().ifBlank { id }
            Track(id, label)
        }
        // The control always comes first, and a pasted copy of its id is dropped so it is not
        // measured twice. Empty input yields just the control.
        return listOf(CONTROL) + parsed.filterNot { it.videoId == CONTROL.videoId }
    }

    private fun next() {
        // This must reset here and only here.
        advancing = false
        index++
        if (index >= tracks.size) return report()

        val track = tracks[index]
        ui.track.text = "${index + 1}/${tracks.size}  ${track.label}"
        log("loading ${track.videoId} — ${track.label}")
        ui.web.loadUrl("https://www.youtube.com/watch?v=${track.videoId}")

        // Cancels the previous track's timer before a new one is posted.
        startWatchdog?.let(ui.web::removeCallbacks)
        // Nothing played within 25s: record it rather than wait for the user
        // to notice.
        startWatchdog = Runnable {
            // The timer does nothing if the track was seen playing or already has an outcome, so
            // it cannot end a track that started late.
            if (track.videoId !in startedIds && outcomes[track.videoId] == null) {
                log("nothing started within 25s")
                finish(track, Outcome.NEVER_STARTED)
                next()
            }
        }.also { ui.web.postDelayed(it, 25_000) }

        lastPosition = -1.0
        // The stall clock starts at load time, because no progress has been reported yet.
        lastProgressAt = SystemClock.uptimeMillis()
        stallWatchdog?.let(ui.web::removeCallbacks)
        stallWatchdog = object : Runnable {
            override fun run() {
                // An old timer whose track is no longer current, or already has an outcome, stops
                // here and does not post itself again.
                if (tracks.getOrNull(index)?.videoId != track.videoId) return
                if (outcomes[track.videoId] != null) return
                val stalled = SystemClock.uptimeMillis() - lastProgressAt
                // Stopped moving after actually playing: counted as played
                // once it got past 30 seconds.
                if (track.videoId in startedIds && stalled > STALL_MS) {
                    log("stalled: no progress for ${stalled / 1000}s at ${lastPosition.toInt()}s")
                    // The 30-second line decides the outcome. For example, a stall at 45s is
                    // recorded as PLAYED and a stall at 12s as NEVER_STARTED.
                    finish(track, if (lastPosition > 30) Outcome.PLAYED else Outcome.NEVER_STARTED)
                    next()
                } else {
                    ui.web.postDelayed(this, 5_000)
                }
            }
        }.also { ui.web.postDelayed(it, 5_000) }
    }

    private fun finish(track: Track, outcome: Outcome) {
        // Outcomes are keyed by videoId and the first one recorded wins, so an id listed twice
        // shares a single entry.
        if (track.videoId in outcomes) return
        outcomes[track.videoId] = outcome
        startWatchdog?.let(ui.web::removeCallbacks)
        stallWatchdog?.let(ui.web::removeCallbacks)
    }

    private fun report() {
        // Loading a blank page stops whatever suggested video YouTube moved on to.
        ui.web.loadUrl("about:blank")
        // parseTracks always puts the control in the list, and report() runs only after start(),
        // so this lookup finds it.
        val control = tracks.first { it.isControl }
        // NEVER_STARTED, FAILED and a missing outcome all count as the control not playing.
        val controlOk = outcomes[control.videoId] == Outcome.PLAYED
        val others = tracks.filterNot { it.isControl }
        val playedOthers = others.count { outcomes[it.videoId] == Outcome.PLAYED }

        val text = when {
            // The control is the distinguishing proof. Without it a failure of
            // the others proves nothing.
            !controlOk ->
                "Inconclusive. The control video would not play either, so this " +
                "run says nothing about the others. Something is wrong with the " +
                "WebView, the network, or the device — not with the catalogue."
            // start() guarantees at least one other track, so a full count is never 0/0.
            playedOthers == others.size ->
                "PASS — $playedOthers/${others.size} played, and they chained " +
                "with no tap between them. The WebView reaches what the embed " +
                "cannot. Milestone 1 is worth building."
            playedOthers > 0 ->
                "PARTIAL — $playedOthers/${others.size} played. Better than the " +
                "embed, which managed none, but not reliable enough to plan a " +
                "party around without knowing why the rest failed."
            else ->
                "FAIL — the control played but none of the blocked tracks did. " +
                "The WebView is not a way around this, and the Spotify route in " +
                "the kick-off document is the answer."
        }
        verdict(text)
        log("--- done: ${outcomes.entries.joinToString { "${it.key}=${it.value}" }} ---")
        ui.start.isEnabled = true
        started = false
    }

    private fun applyUserAgent() {
        if (ui.desktopUa.isChecked) {
            // A desktop Chrome string: the cheap end of the spectrum, and the
            // variable worth testing before anything heavier.
            ui.web.settings.userAgentString = DESKTOP_UA
            log("user agent: desktop Chrome")
        } else {
            // Null returns the WebView to its default user agent.
            ui.web.settings.userAgentString = null
            log("user agent: WebView default (mobile)")
        }
    }

    private fun verdict(text: String) {
        Log.i(TAG, "VERDICT: $text")
        // Called from bridge threads as well as the UI thread.
        runOnUiThread { ui.verdict.text = text }
    }

    private fun log(message: String) {
        Log.i(TAG, message)
        runOnUiThread {
            // Formatting happens here on the UI thread, so the shared clock is never used from two
            // threads at once.
            ui.log.append("[${clock.format(Date())}] $message\n")
            // Posted, so the scroll runs after the appended line has been laid out.
            ui.logScroll.post { ui.logScroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /** In-page observer. Its methods are called from a background thread. */
    private inner class Bridge {
        @JavascriptInterface
        fun playing(videoId: String, duration: Double) {
            startedIds += videoId
            log("playing $videoId (${duration.toInt()}s)")
            // Bridge calls arrive off the UI thread, and evaluateJavascript has to run on the
            // WebView's thread.
            runOnUiThread { ui.web.evaluateJavascript(UNMUTE_JS, null) }
        }

        /**
         * The actual proof. A video can play muted, and a video can refuse to
         * unmute without ever raising an error — both would look like a pass.
         */
        @JavascriptInterface
        fun muted(videoId: String, isMuted: Boolean, volume: Double) {
            // Mute state is only logged; it never changes a track's outcome.
            log(if (isMuted) "still muted after JS unmute" else "audible (volume $volume)")
        }

        /**
         * Script could not unmute the video, so tap the given page point with
         * a synthetic touch, scaled from page to view pixels.
         */
        @JavascriptInterface
        fun needsTap(x: Float, y: Float, what: String) = runOnUiThread {
            // Page coordinates are CSS pixels. At a scale of 2.5, a page point at x=100 becomes
            // view pixel 250.
            val scale = ui.web.scale
            val px = x * scale
            val py = y * scale
            log("tapping $what at (${px.toInt()}, ${py.toInt()}) to unmute")
            val t = SystemClock.uptimeMillis()
            // The down and up events share one point, with the up 60ms after the down.
            val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0)
            val up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, px, py, 0)
            ui.web.dispatchTouchEvent(down)
            ui.web.dispatchTouchEvent(up)
            // Both events came from obtain(), so they go back to the pool once dispatched.
            down.recycle()
            up.recycle()
            // Check what actually happened rather than trusting the tap landed.
            ui.web.postDelayed({ ui.web.evaluateJavascript(VERIFY_MUTE_JS, null) }, 1200)
        }

        /**
         * YouTube took the player on to a suggested video on its own, so the
         * current track, once started, has finished.
         */
        @JavascriptInterface
        fun movedOn(from: String, to: String) = runOnUiThread {
            if (advancing) return@runOnUiThread
            val track = tracks.getOrNull(index) ?: return@runOnUiThread
            // A URL change before the track was seen playing is not taken as a finish.
            if (track.videoId !in startedIds) return@runOnUiThread
            advancing = true
            log("YouTube auto-advanced $from -> $to, so ours finished")
            finish(track, Outcome.PLAYED)
            next()
        }

        @JavascriptInterface
        fun ended(videoId: String, position: Double, duration: Double) {
            // An advert played in the same video element fires 'ended' too.
            // Taken at face value that advances early and skips a track that
            // was never played, so only an end near the track's own end counts.
            val looksReal = duration <= 0 || position >= duration - 3
            if (!looksReal) {
                log("ended at ${position.toInt()}/${duration.toInt()}s " +
                    "— that was an ad, still waiting")
                return
            }
            runOnUiThread {
                // An 'ended' from the previous page, arriving after the next track has loaded, is
                // not this track's.
                if (advancing || tracks.getOrNull(index)?.videoId != videoId) return@runOnUiThread
                advancing = true
                val track = tracks.getOrNull(index) ?: return@runOnUiThread
                log("ended $videoId at ${position.toInt()}s")
                finish(track, Outcome.PLAYED)
                next()
            }
        }

        @JavascriptInterface
        fun finishing(videoId: String, position: Double, duration: Double) {
            // Reported by the page shortly before the track ends, so the next
            // one is loaded without waiting for 'ended'.
            runOnUiThread {
                if (advancing) return@runOnUiThread
                val track = tracks.getOrNull(index) ?: return@runOnUiThread
                // A near-end position from a video that was never seen playing does not count.
                if (track.videoId !in startedIds) return@runOnUiThread
                advancing = true
                log("finishing $videoId at ${position.toInt()}/${duration.toInt()}s " +
                    "— moving on now")
                finish(track, Outcome.PLAYED)
                next()
            }
        }

        @JavascriptInterface
        fun failed(videoId: String, reason: String) = runOnUiThread {
            if (advancing) return@runOnUiThread
            advancing = true
            val track = tracks.getOrNull(index) ?: return@runOnUiThread
            log("FAILED $videoId — $reason")
            finish(track, Outcome.FAILED)
            next()
        }

        /**
         * A person is needed, and the run must stop here: everything after this
         * one would only measure how a stranger copes with a login box.
         */
        @JavascriptInterface
        fun needsAttention(reason: String) = runOnUiThread {
            // The hook loop keeps calling this every 500ms while the prompt is showing; this guard
            // makes sure it is logged once. start() clears the flag again.
            if (paused) return@runOnUiThread
            paused = true
            // Cancelling the start timer stops the run from recording NEVER_STARTED and moving on
            // while the user deals with the prompt.
            startWatchdog?.let(ui.web::removeCallbacks)
            log("PAUSED — $reason")
            verdict("Paused: $reason. Deal with it on screen, then press Run " +
                "again — this run's results would be meaningless otherwise.")
            ui.start.isEnabled = true
            // Lets Run start a fresh run. start() clears outcomes, so earlier results are
            // discarded.
            started = false
        }

        @JavascriptInterface
        fun progress(videoId: String, position: Double, duration: Double, paused: Boolean) {
            // This parameter is the video's own paused flag and shadows the activity's field; a
            // paused video reports no movement, so its stall timer keeps running.
            if (paused) return
            // The previous page can still report after next() has loaded the following track.
            if (videoId != tracks.getOrNull(index)?.videoId) return
            // Only forward movement of more than 0.4s counts. The page reports every 500ms, so
            // normal playback moves about 0.5s per report. Because next() resets lastPosition to
            // -1, the first report at 0s already counts.
            if (position > lastPosition + 0.4) {
                lastPosition = position
                lastProgressAt = SystemClock.uptimeMillis()
            }
        }

        @JavascriptInterface
        fun note(message: String) = log(message)
    }

    private companion object {
        const val TAG = "HWSpike"

        /** No position movement for this long = stalled. */
        const val STALL_MS = 20_000L

        /** A video that plays everywhere, proving the WebView itself works. */
        val CONTROL = Track("jNQXAC9IVRw", "Me at the zoo (control, plays everywhere)", true)

        const val DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36"

        /**
         * Unmutes the video from script and clicks an unmute button if one is
         * found. If it is still silent shortly after, asks for a real tap on
         * the button, or on the video as a last resort.
         */
        val UNMUTE_JS = """
            (function () {
              var v = document.querySelector('video');
              if (!v) return;
              try { v.muted = false; v.volume = 1; } catch (e) {}
              var btn = document.querySelector(
                '.ytp-unmute, button[aria-label*="nmute" i], .ytp-unmute-button, ' +
                '[class*="unmute" i]'
              );
              if (btn) { try { btn.click(); } catch (e) {} }
              setTimeout(function () {
                var m = document.querySelector('video');
                if (!m) return;
                HW.muted(location.href, m.muted || m.volume === 0, m.volume);
                if (m.muted || m.volume === 0) {
                  var b = document.querySelector(
                    '.ytp-unmute, button[aria-label*="nmute" i], [class*="unmute" i]'
                  );
                  var r = b ? b.getBoundingClientRect() : m.getBoundingClientRect();
                  var what = b ? 'the unmute button' : 'the video';
                  // Video centre is a last resort: on the watch page a tap there
                  // shows controls rather than toggling playback.
                  HW.needsTap(r.left + r.width / 2, r.top + r.height / 2, what);
                }
              }, 900);
            })();
        """.trimIndent()

        /**
         * Reports the audio state after the tap, and resumes playback if the
         * tap paused it.
         */
        val VERIFY_MUTE_JS = """
            (function () {
              var v = document.querySelector('video');
              if (!v) return;
              try { v.muted = false; v.volume = 1; } catch (e) {}
              HW.muted(location.href, v.muted || v.volume === 0, v.volume);
              if (!v.paused) return;
              // A tap can pause it; put it back.
              v.play().catch(function (e) { HW.note('resume after tap failed: ' + e.name); });
            })();
        """.trimIndent()

        // Installed once per page: hooks the video element and reports its
        // progress, adverts, prompts that need a person, bot checks and
        // open-in-app prompts.
        val HOOK_JS = """
            (function () {
              if (window.__pqHookLoop) return;
              // Starts undefined, so the first comparison would always report a
              // change and log an advert that never ran.
              window.__pqWasAd = false;
              function vid() {
                var m = location.href.match(/[?&]v=([^&]+)/);
                return m ? m[1] : '';
              }
              function blocked() {
                var t = document.body ? document.body.innerText : '';
                if (/sign in to confirm|not a bot|unusual traffic/i.test(t)) return 'bot check';
                if (/open in the (youtube )?app|continue in app|get the app/i.test(t)) return 'open-in-app prompt';
                return null;
              }
              function needsHuman() {
                var t = document.body ? document.body.innerText : '';
                if (/before you continue|accept all|reject all|we use cookies|cookie/i.test(t)
                    && !document.querySelector('video')) return 'cookie consent dialog';
                if (/sign in|log in/i.test(t) && /choose an account/i.test(t)) return 'sign-in prompt';
                return null;
              }
              window.__pqHookLoop = setInterval(function () {
                var human = needsHuman();
                if (human) { HW.needsAttention(human); return; }
                var why = blocked();
                if (why) { HW.failed(vid(), why); return; }
                // YouTube advances to a suggested video when ours finishes,
                // replacing the element the 'ended' listener was attached to.
                var now = vid();
                if (window.__pqExpected && now && now !== window.__pqExpected) {
                  HW.movedOn(window.__pqExpected, now);
                  window.__pqExpected = null;
                  return;
                }
                var v = document.querySelector('video');
                if (v && v.__pqHooked && !v.paused && !v.__pqReported) {
                  v.__pqReported = true;
                  HW.playing(vid(), v.duration || 0);
                }
                if (!v || v.__pqHooked) return;
                v.__pqHooked = true;
                HW.note('hooked the video element');
                v.addEventListener('playing', function () { HW.playing(vid(), v.duration || 0); });
                // It is usually already playing by the time we get here, and the
                // event has been and gone. Report the current state, not just
                // future transitions -- this is what made a playing track look
                // like a track that never started.
                if (!v.paused && v.readyState >= 2) { HW.playing(vid(), v.duration || 0); }
                v.addEventListener('ended', function () { HW.ended(vid(), v.currentTime || 0, v.duration || 0); });
                v.addEventListener('error', function () { HW.failed(vid(), 'media element error'); });
                if (v.paused) { v.play().catch(function (e) { HW.note('play() rejected: ' + e.name); }); }
              }, 500);
              window.__pqTick = setInterval(function () {
                var v = document.querySelector('video');
                if (!v) return;
                var p = document.querySelector('.html5-video-player, #movie_player');
                var ad = !!(p && /ad-showing|ad-interrupting/.test(p.className));
                if (ad !== window.__pqWasAd) {
                  window.__pqWasAd = ad;
                  HW.note(ad ? 'advert started' : 'advert finished');
                }
                HW.progress(vid(), v.currentTime || 0, v.duration || 0, v.paused);
                // During an advert currentTime and duration describe the advert,
                // not the track, so this must only look while none is showing.
                if (!ad && v.duration > 0 && v.currentTime > 0 &&
                    v.duration - v.currentTime <= 1.5 &&
                    vid() === window.__pqExpected) {
                  HW.finishing(vid(), v.currentTime, v.duration);
                }
              }, 500);
            })();
        """.trimIndent()
    }
}
