/*
 * Runs the data-layer classes against a local party server. JUnit builds a fresh instance for each
 * test, so each test gets its own server and its own party named Den. The tests pin down host-link
 * parsing, refusals carried as ApiException with a message and a status, saving a party per
 * server, settings updates, the host-only QR image and the stream's fallback to polling.
 */
package dev.quabebex.housewarming

import androidx.test.core.app.ApplicationProvider
import dev.quabebex.housewarming.data.ApiException
import dev.quabebex.housewarming.data.Connection
import dev.quabebex.housewarming.data.Directory
import dev.quabebex.housewarming.data.PartyApi
import dev.quabebex.housewarming.data.PartyStream
import dev.quabebex.housewarming.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import partyserver.PartyServer

/** The data layer's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val server = PartyServer().start()
    private val session = runBlocking { Directory.createParty(server.base, "Den") }

    @After fun tearDown() = server.stop()

    /**
     * The block must fail with an ApiException. A block that succeeds yields null, and the cast
     * then fails the test.
     */
    private fun refusal(block: suspend () -> Unit) =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test fun aHostLinkIsReadAroundItsMarker() {
        // The link is trimmed, and the part before /h/ becomes the base. A /p/ link, a link
        // missing its token and a non-http scheme all give null.
        assertEquals(Session("https://x.example/party", "p1", "t1"), Session.parse(" https://x.example/party/h/p1/t1 "))
        assertNull(Session.parse("https://x.example/p/p1/t1"))
        assertNull(Session.parse("https://x.example/h/p1"))
        assertNull(Session.parse("ftp://x.example/h/p1/t1"))
    }

    @Test fun createPartyTakesTheHostLinkAndShowsARefusalPlainly() {
        assertEquals(server.base, session.baseUrl)
        val refused = refusal { Directory.createParty(server.base, " ") }
        assertEquals("A party needs a name." to 400, refused.message to refused.status)
    }

    @Test fun aSavedPartyOpensOnlyOnTheServerItWasMadeOn() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Session.saveServer(app, session.baseUrl)
        session.save(app)
        assertEquals(session, Session.load(app))
        // Once the saved server differs from the party's base URL, load returns null.
        Session.saveServer(app, "http://127.0.0.1:9")
        assertNull(Session.load(app))
    }

    @Test fun settingsPatchesCarryTheirKeysAndValuesAsJson() {
        val api = PartyApi(session)
        runBlocking { api.updateSettings(mapOf("allow_explicit" to false, "skip_vote_fraction" to 0.75, "mode" to "any_video")) }
        val settings = runBlocking { api.state() }.settings
        // Only the three keys sent change; veto_threshold was not sent and reads -3.
        assertEquals(Triple(false, 0.75, -3), Triple(settings.allowExplicit, settings.skipVoteFraction, settings.vetoThreshold))
        // A null value for a key is refused with the server's message.
        assertEquals("Those settings don't fit.", refusal { api.updateSettings(mapOf("veto_threshold" to null)) }.message)
    }

    @Test fun theQrImageIsTheHostsAlone() {
        val api = PartyApi(session)
        val client = OkHttpClient()
        // The request carries the host's auth header from authHeader(). The body is checked as a
        // PNG by the three letters that follow the first byte of the PNG signature.
        val (name, value) = api.authHeader()
        client.newCall(Request.Builder().url(api.qrUrl()).header(name, value).build()).execute().use {
            assertEquals("image/png", it.header("Content-Type"))
            assertEquals("PNG", it.body!!.bytes().copyOfRange(1, 4).decodeToString())
        }
    }

    @Test fun aStreamThatKeepsFailingFallsBackToPolling() {
        // A wrong host token makes every connection attempt fail, which should move the connection
        // state to POLLING within 20 s. stop and cancel run either way, so no stream outlives the
        // test.
        val wrong = session.copy(hostToken = "wrong")
        val scope = CoroutineScope(Dispatchers.IO)
        val stream = PartyStream(wrong, PartyApi(wrong), scope)
        stream.start()
        try {
            assertNotNull(runBlocking { withTimeout(20_000) { stream.connection.first { it == Connection.POLLING } } })
        } finally {
            stream.stop()
            scope.cancel()
        }
    }
}
