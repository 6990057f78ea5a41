package dev.quabebex.housewarming.player

/**
 * The JavaScript that controls the page.
 *
 * The loop exists to learn things the host cannot be told otherwise: that an
 * advertisement has started, that the video is about to end, and that a human is
 * needed. It reports and it corrects; it does not choreograph.
 */
object PlayerScripts {

    /** The name the host calls itself by, inside the page. */
    const val BRIDGE = "HW"

    /** How many seconds before the end the page reports that the track is finishing. */
    private const val PRE_EMPT_S = 1.5

    /**
     * Injected on arrival.
     *
     * The event is "the video has produced data and is not paused", not "the video
     * has started loading". Playback is reported as started only once frames are
     * actually arriving.
     */
    val HOOK = """
        (function () {
          if (window.__hwLoop) { clearInterval(window.__hwLoop); }
          window.__hwWasAd = false;
          window.__hwReported = false;

          function player() {
            return document.querySelector('.html5-video-player, #movie_player');
          }
          function isAd() {
            var p = player();
            return !!(p && /ad-showing|ad-interrupting/.test(p.className));
          }
          function needsHuman() {
            var t = document.body ? document.body.innerText : '';
            if (/before you continue|accept all|reject all|we use cookies/i.test(t)
                && !document.querySelector('video')) return 'cookie consent dialog';
            if (/open in the (youtube )?app|continue in app|get the app/i.test(t)) return 'open-in-app prompt';
            if (/sign in to confirm|not a bot|unusual traffic/i.test(t)) return 'bot check';
            return null;
          }
          function unmute(v) {
            try { v.muted = false; v.volume = 1; } catch (e) {}
            var b = document.querySelector('.ytp-unmute, button[aria-label*="nmute" i], [class*="unmute" i]');
            if (b) { try { b.click(); } catch (e) {} }
          }

          window.__hwLoop = setInterval(function () {
            var human = needsHuman();
            if (human) { HW.needsAttention(human); return; }

            var v = document.querySelector('video');
            if (!v) return;

            if (!v.__hwHooked) {
              v.__hwHooked = true;
              unmute(v);
              v.addEventListener('error', function () { HW.failed('media element error', 0); });
              if (v.paused) { v.play().catch(function (e) { HW.note('play() rejected: ' + e.name); }); }
            }

            var ad = isAd();
            if (ad !== window.__hwWasAd) {
              window.__hwWasAd = ad;
              HW.note(ad ? 'advert started' : 'advert finished');
            }

            // Already playing by now, usually. Report state, not transitions.
            if (!v.paused && v.readyState >= 2 && !window.__hwReported) {
              window.__hwReported = true;
              HW.started(location.href, v.duration || 0);
            }
            if (!ad) {
              HW.progress(v.currentTime || 0, v.duration || 0, v.paused);
              if (v.duration > 0 && v.currentTime > 0 && v.duration - v.currentTime <= $PRE_EMPT_S) {
                HW.finishing(v.currentTime, v.duration);
              }
              if (v.muted || v.volume === 0) unmute(v);
            }
          }, 500);
        })();
    """.trimIndent()

    /** Pause or resume the page's media element. */
    fun pause(paused: Boolean) = """
        (function () {
          var v = document.querySelector('video');
          if (!v) return;
          if ($paused) { v.pause(); } else { v.play().catch(function () {}); }
        })();
    """.trimIndent()

    /** Stops the loop and pauses the video. */
    val TEARDOWN = """
        (function () {
          if (window.__hwLoop) { clearInterval(window.__hwLoop); window.__hwLoop = null; }
          var v = document.querySelector('video');
          if (v) { try { v.pause(); } catch (e) {} }
        })();
    """.trimIndent()
}
