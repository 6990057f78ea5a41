/*
 * Exercises the host screen end to end, with a real party server, the app under AndroidHost, and
 * Guests acting as the people at the party. Every test starts from setUp's party of three songs,
 * opened through its host link with the start overlay showing. Tests drive the app through taps
 * and through page(), which acts as the video page calling the player's bridge. They read the
 * outcome back both from the screen and from the server's state as the host sees it. until settles
 * for up to 5 s and then asserts, so a condition that never comes true fails the test.
 */
package dev.quabebex.housewarming

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import dev.quabebex.housewarming.data.ApiException
import dev.quabebex.housewarming.data.Directory
import dev.quabebex.housewarming.data.PartyApi
import dev.quabebex.housewarming.data.PartyMode
import dev.quabebex.housewarming.data.Session
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import partyserver.PartyServer

/** The host screen, the player and the playback service: jobs 6-20. */
@RunWith(RobolectricTestRunner::class)
class HostScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = PartyServer().start()
    private lateinit var host: AndroidHost
    private lateinit var session: Session
    private lateinit var guests: Guests
    private val superstition = "https://video.example/superstition"
    private val getLucky = "https://video.example/get-lucky"

    /** A party with three songs from three guests, the last still without a video, opened from its host link. */
    @Before fun setUp() {
        host = AndroidHost(compose)
        session = runBlocking { Directory.createParty(server.base, "Den") }
        guests = Guests(session)
        guests.add("Ana", "Superstition", "Stevie Wonder", 245, superstition)
        guests.add("Ben", "Get Lucky", "Daft Punk", 248, getLucky)
        // Hey Ya! has no video, so it shows as still being found and cannot be played.
        guests.add("Cy", "Hey Ya!", "OutKast", 235, null)
        host.launch(MainActivity::class.java, "${session.baseUrl}/h/${session.partyId}/${session.hostToken}")
        host.await("Tap to start the party")
    }

    @After fun tearDown() {
        host.finish()
        server.stop()
    }

    private fun start() {
        host.tap("Tap to start the party")
        // Done once the WebView has been told to load the first song's URL.
        host.settle(5_000) { host.loadedUrl() == superstition }
    }

    /**
     * The title the server says is playing now, or null when nothing is.
     */
    private fun playing() = guests.state().nowPlaying.item?.item?.title

    private fun until(what: () -> Boolean) {
        host.settle(5_000, what)
        assertTrue(what())
    }

    @Test fun topBarShowsThePartyPausesSkipsAndForgets() {
        // The three guests who joined in setUp show in the status line.
        host.await("live  ·  3 here")
        start()
        host.tap("Pause")
        until { guests.state().nowPlaying.paused }
        assertTrue("Play" in host.screen().lines())
        host.tap("Skip")
        // Both pause and skip are checked on the server rather than on the screen.
        until { playing() == "Get Lucky" }
        host.tap("Forget")
        host.await("Den keeps running — this device just stops hosting it")
        // Forgetting drops only the saved session; the last check shows the server still has the
        // party.
        host.tap("Leave it be")
        host.await("Start the party")
        assertNull(Session.load(host.app))
        assertEquals("Den", guests.state().party.name)
    }

    @Test fun playingTabShowsTheTrackAndWhatIsUpNext() {
        start()
        host.await("Added by Ana")
        val screen = host.screen()
        // 4:08 is Get Lucky's 248 seconds.
        listOf("Superstition", "Stevie Wonder", "01", "Get Lucky", "Daft Punk", "4:08", "Ben", "+1", "02", "Hey Ya!", "FINDING A VIDEO")
            .forEach { assertTrue(it, it in screen) }
    }

    @Test fun removesAQueuedSong() {
        host.tap("Remove")
        until { guests.state().queue.map { it.item.title } == listOf("Get Lucky", "Hey Ya!") }
    }

    @Test fun fixesABlockedSongWithALink() {
        val blocked = guests.state().queue.first { it.item.title == "Get Lucky" }.id
        // Reporting error code 150 on the queued song is what marks it as BLOCKED.
        runBlocking { PartyApi(session).reportError(blocked, 150) }
        host.await("BLOCKED — FIX")
        host.tap("BLOCKED — FIX")
        host.await("The video found for this song is blocked here.")
        host.type("Video link", "https://video.example/get-lucky-live")
        host.tap("Use this link")
        host.await("Set. Cached for every future party.")
        val fixed = guests.state().queue.first { it.id == blocked }.item
        assertEquals("https://video.example/get-lucky-live" to "resolved", fixed.playUrl to fixed.resolveStatus)
    }

    @Test fun startOverlayStartsThePartyAndPlaysTheTrack() {
        start()
        assertEquals("Superstition", playing())
        assertFalse("Start the music" in host.screen())
    }

    @Test fun playbackChainsFromSongToSongThenFallsBack() {
        start()
        // Acts as the page's started, progress and finishing calls. A position of 70 s shows as
        // 1:10, and finishing moves the party to the next song.
        host.page("started", superstition, 245.0)
        host.page("progress", 70.0, 245.0, false)
        host.await("1:10")
        host.page("finishing", 244.0, 245.0)
        until { host.loadedUrl() == getLucky }
        host.page("started", getLucky, 248.0)
        // After Get Lucky only Hey Ya! is left, and it has no video, so the party falls back. The
        // player must then load whatever the server now says is playing.
        host.page("finishing", 247.0, 248.0)
        host.await("Autopilot — nothing in the queue was playable")
        assertEquals(guests.state().nowPlaying.item?.item?.playUrl, host.loadedUrl())
    }

    @Test fun finishingReportedTwiceAdvancesOnce() {
        start()
        // Two finishing reports for one track must advance only once, because a second advance
        // would move past Get Lucky.
        host.page("finishing", 244.0, 245.0)
        host.page("finishing", 244.5, 245.0)
        host.settle(2_000)
        assertEquals("Get Lucky", playing())
    }

    @Test fun aPageErrorIsReportedAndThePartyMovesOn() {
        start()
        // A failed call with code 150 is logged as an error entry marked bad, and the party moves
        // on to the next song.
        host.page("failed", "media element error", 150)
        until { playing() == "Get Lucky" }
        val entry = guests.state().activity.first { it.kind == "error" }
        assertEquals("Superstition would not play (code 150)" to true, entry.text to entry.bad)
    }

    @Test fun aPageThatNeedsAPersonAsksAndThenPlaysAgain() {
        start()
        host.page("needsAttention", "cookie consent dialog")
        host.await("Needs you for a moment")
        assertTrue("The page is showing a cookie consent dialog." in host.screen())
        host.tap("I've handled it")
        assertFalse("Needs you for a moment" in host.screen())
        assertEquals(superstition, host.loadedUrl())
    }

    @Test fun aStalledTrackCanBeResumedOrSkipped() {
        start()
        host.page("started", superstition, 245.0)
        // A progress report at 5 s, followed by 30 s of looper time without movement, passes the
        // player's 20-second stall limit. After Resume, a new started report restarts the clock,
        // and another 30 s stalls again, so Skip to next is offered.
        host.page("progress", 5.0, 245.0, false)
        host.pass(30)
        host.await("The music stopped")
        assertTrue("Because the video has not moved for" in host.screen())
        host.tap("Resume playback")
        assertFalse("The music stopped" in host.screen())
        host.page("started", superstition, 245.0)
        host.pass(30)
        host.tap("Skip to next")
        until { playing() == "Get Lucky" }
    }

    @Test fun aPausedTrackDoesNotCountAsStalled() {
        start()
        host.page("started", superstition, 245.0)
        // The same silence with paused set to true must not count as a stall.
        host.page("progress", 5.0, 245.0, true)
        host.pass(30)
        assertFalse("The music stopped" in host.screen())
    }

    @Test fun playerStripShowsThePlayingWebViewAndSurvivesARecreatedScreen() {
        start()
        host.tap("PLAYER")
        host.await("TAP TO SHRINK")
        host.tap("TAP TO SHRINK")
        host.await("PLAYER")
        host.recreate()
        // The recreated screen's WebView must still have the first song as its last URL.
        assertEquals(superstition, host.loadedUrl())
    }

    @Test fun guestsTabShowsHowToJoin() {
        host.tap("Guests")
        host.await("${server.base}/j/${session.partyId}")
        // The screen shows both the /j/ and /p/ addresses for the party, along with the count of
        // guests.
        assertTrue("${server.base}/p/${session.partyId}" in host.screen())
        assertTrue("3 guests here" in host.screen())
    }

    @Test fun activityTabShowsWhatHappened() {
        val lucky = guests.state().queue.first { it.item.title == "Get Lucky" }.id
        runBlocking { PartyApi(session).reportError(lucky, 100) }
        host.tap("Activity")
        // The error reported through the API appears in the activity list next to the guests'
        // additions.
        host.await("Get Lucky would not play (code 100)")
        assertTrue("Ana added Superstition" in host.screen())
    }

    @Test fun settingsTabSavesWhatChangedAndEndsTheParty() {
        host.tap("Settings")
        host.await("Server: ${server.base}")
        host.tap("Disco")
        host.tap("any video")
        host.tap("Save settings")
        host.await("Settings saved")
        val state = guests.state()
        // Only the changed keys are logged, and the untouched veto threshold stays -3.
        assertEquals(Triple(2, PartyMode.ANY_VIDEO, -3), state.settings.let { Triple(it.fallbackGenreId, it.mode, it.vetoThreshold) })
        assertEquals("Settings changed: fallback_genre_id, mode", state.activity.first().text)
        host.tap("End party")
        host.await("Start the party")
        // After End party, the server answers a request for the party's state with 410.
        assertEquals(410, runCatching { guests.state() }.exceptionOrNull().let { (it as ApiException).status })
    }

    @Test fun notificationShowsWhilePlayingAndGoesWithTheScreen() {
        assertNull(host.notification())
        start()
        until { host.notification() == "Superstition — Stevie Wonder" }
        // Finishing the activity must also remove the notification, so the service goes away with
        // the screen.
        host.finish()
        assertNull(host.notification())
    }

    @Test fun aFailedActionShowsItsErrorUntilDismissed() {
        // The party is closed without the app's knowledge, so the next action fails and its error
        // stays on screen until dismissed.
        runBlocking { PartyApi(session).close() }
        host.tap("Skip")
        host.await("This party has ended.")
        host.tap("Dismiss")
        assertFalse("This party has ended." in host.screen())
    }
}
