/*
 * Drives SpikeActivity under Robolectric through AndroidHost. Each test starts from a fresh
 * activity, types video ids, taps buttons and plays the video page's bridge calls with host.page,
 * then checks which URL the web view loaded and what text is on screen. Together the tests show
 * that a run always loads the control video first and then each given id in order. It ends with a
 * verdict that counts only the given ids, not the control.
 */
package dev.quabebex.housewarming

import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The spike: jobs 21-23, and MainActivity.openSpike(). */
@RunWith(RobolectricTestRunner::class)
class SpikeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var host: AndroidHost
    /**
     * Every run loads this URL before any listed id, so the tests compare loadedUrl() with it
     * right after Run.
     */
    private val control = "https://www.youtube.com/watch?v=jNQXAC9IVRw"

    /**
     * A new SpikeActivity is launched for every test and finished in tearDown, so no run state
     * carries from one test to the next.
     */
    @Before fun setUp() {
        host = AndroidHost(compose)
        host.launch(SpikeActivity::class.java)
    }

    @After fun tearDown() = host.finish()

    @Test fun runLoadsEachIdAfterTheControlAndJudgesTheRun() {
        // The input mixes a full watch URL and a bare id followed by a title. Both are picked out,
        // so the run has three videos: the control plus two. That is why the later line reads
        // "3/3", and it shows the title written after the id.
        host.type("ids", "https://www.youtube.com/watch?v=CCHdMIEGaaM\nSIN_yDVv4ZQ  Donna Summer — I Feel Love")
        host.tap("Run")
        assertEquals(control, host.loadedUrl())
        host.page("playing", "jNQXAC9IVRw", 19.0)
        // Once the control reports "finishing" and the host settles, the first listed id is
        // already loaded. The control's later "ended" call leaves that page in place.
        host.page("finishing", "jNQXAC9IVRw", 18.0, 19.0)
        host.settle()
        assertEquals("https://www.youtube.com/watch?v=CCHdMIEGaaM", host.loadedUrl())
        host.page("ended", "jNQXAC9IVRw", 19.0, 19.0)
        host.settle()
        assertEquals("https://www.youtube.com/watch?v=CCHdMIEGaaM", host.loadedUrl())
        host.page("playing", "CCHdMIEGaaM", 248.0)
        host.page("ended", "CCHdMIEGaaM", 248.0, 248.0)
        host.settle()
        host.await("3/3  Donna Summer — I Feel Love")
        host.page("failed", "SIN_yDVv4ZQ", "media element error")
        // The verdict leaves out the control: CCHdMIEGaaM played and SIN_yDVv4ZQ failed, giving 1
        // of 2.
        host.await("PARTIAL — 1/2 played.")
        assertTrue("--- done: jNQXAC9IVRw=PLAYED, CCHdMIEGaaM=PLAYED, SIN_yDVv4ZQ=FAILED ---" in host.screen())
    }

    @Test fun aTrackThatStallsBeforeThirtySecondsDidNotPlay() {
        host.type("ids", "CCHdMIEGaaM")
        host.tap("Run")
        host.page("playing", "jNQXAC9IVRw", 60.0)
        host.page("finishing", "jNQXAC9IVRw", 59.0, 60.0)
        host.settle()
        host.page("progress", "jNQXAC9IVRw", 59.5, 60.0, false)
        host.page("playing", "CCHdMIEGaaM", 248.0)
        // The track reaches only 12 s of its 248 and then 26 s pass with no further call. The
        // control at 59.5 of 60 still counts as played, so the verdict is FAIL rather than
        // Inconclusive.
        host.page("progress", "CCHdMIEGaaM", 12.0, 248.0, false)
        host.pass(26)
        host.await("FAIL — the control played but none of the blocked tracks did.")
    }

    @Test fun runWithoutAUsableIdAsksForOne() {
        host.type("ids", "no ids here")
        host.tap("Run")
        host.await("Add at least one video id below — the control alone proves nothing.")
    }

    @Test fun nothingPlayingIsInconclusive() {
        host.type("ids", "CCHdMIEGaaM")
        host.tap("Run")
        // No page call arrives at all. After two 26-second waits the run gives up, because even
        // the control never played.
        host.pass(26)
        host.pass(26)
        host.await("Inconclusive. The control video would not play either")
    }

    @Test fun aPageThatNeedsAPersonPausesTheRunAndRunStartsAfresh() {
        host.tap("Run")
        host.page("needsAttention", "cookie consent dialog")
        host.await("Paused: cookie consent dialog. Deal with it on screen, then press Run again")
        // A "playing" call does not lift the pause. Only pressing Run again restarts the run, and
        // it begins from the control once more.
        host.page("playing", "jNQXAC9IVRw", 19.0)
        host.tap("Run")
        host.await("Running. Do not touch anything")
        assertEquals(control, host.loadedUrl())
    }

    @Test fun prepareOpensTheSiteAndTheToggleSetsADesktopAgent() {
        host.tap("Prepare")
        host.await("Opening YouTube.")
        assertEquals(control, host.loadedUrl())
        host.tap("Desktop user agent")
        // The toggle is checked through the web view's own settings, whose agent string must then
        // name a Linux desktop.
        assertTrue("X11; Linux x86_64" in host.activity.findViewById<WebView>(R.id.web).settings.userAgentString)
    }

    @Test fun mainActivityOpensTheSpike() {
        // The SpikeActivity launched in setUp is finished first, so MainActivity is the one in
        // front. The started intent is then read from Robolectric's shadow.
        host.finish()
        val main = host.launch(MainActivity::class.java)
        main.openSpike()
        assertEquals(SpikeActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
