/*
 * Tests the setup screen that shows before a party is open. The tests cover creating a party by
 * name, opening one from a pasted or delivered host link, changing the server address and
 * reopening the saved party at the next launch. setUp saves this test's local server as the app's
 * server before any launch, so parties created from the screen land on it.
 */
package dev.quabebex.housewarming

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import dev.quabebex.housewarming.data.Directory
import dev.quabebex.housewarming.data.Session
import dev.quabebex.housewarming.ui.HostViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import partyserver.PartyServer

/** The setup screen: jobs 1-5. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = PartyServer().start()
    private lateinit var host: AndroidHost

    @Before fun setUp() {
        host = AndroidHost(compose)
        Session.saveServer(host.app, server.base)
    }

    @After fun tearDown() {
        host.finish()
        server.stop()
    }

    /**
     * Makes a party directly through Directory, outside the app, and builds its host link in the
     * form the app accepts.
     */
    private fun party(name: String) = runBlocking { Directory.createParty(server.base, name) }
    private fun link(s: Session) = "${s.baseUrl}/h/${s.partyId}/${s.hostToken}"

    private fun create(name: String) {
        host.launch(MainActivity::class.java)
        host.type("Party name", name)
        host.tap("Start the party")
        // The word live shows once the host screen for the new party is up.
        host.await("live")
    }

    @Test fun createsAPartyAndJoinsItAsHost() {
        create("Kim's housewarming")
        val state = Guests(Session.load(host.app)!!).state()
        assertEquals("Kim's housewarming", state.party.name)
        // The creator joins its own party under the nickname Host.
        assertEquals("Host", state.me?.nickname)
        assert("Kim's housewarming" in host.screen())
    }

    @Test fun asksForANameOfMoreThanSpaces() {
        host.launch(MainActivity::class.java)
        // Calls the view model directly with a name made only of spaces; the refusal can be
        // reached without going through the screen's field.
        ViewModelProvider(host.activity as MainActivity)[HostViewModel::class.java].createParty("   ")
        host.await("Give the party a name.")
    }

    @Test fun opensAPartyFromAPastedHostLinkAndRefusesAnyOtherLink() {
        val den = party("Den")
        host.launch(MainActivity::class.java)
        host.tap("Already have a host link?")
        // A /p/ link to a real party is refused first. The proper host link then opens the party
        // and is saved as the session.
        host.type("Host link", "${server.base}/p/${den.partyId}")
        host.tap("Open from a host link")
        host.await("That is not a host link. It should look like https://…/h/<party>/<token>")
        host.type("Host link", link(den))
        host.tap("Open from a host link")
        host.await("Den")
        assertEquals(den, Session.load(host.app))
    }

    @Test fun pointsTheAppAtAnotherServerAfterFiveTaps() {
        host.launch(MainActivity::class.java)
        // Five taps on the version line bring up the server field, labelled with the current
        // address.
        repeat(5) { host.tap("v0.2 · parties start on ${server.base.removePrefix("http://")}") }
        // An address without a scheme is refused. An address with a trailing slash is taken and
        // stored without the slash. An empty address brings back the default server shown in the
        // label.
        host.type(server.base, "127.0.0.1:9")
        host.tap("Use this server")
        host.await("A server address starts with http:// or https://")
        host.type("127.0.0.1:9", "http://127.0.0.1:9/")
        host.tap("Use this server")
        host.await("v0.2 · parties start on 127.0.0.1:9")
        assertEquals("http://127.0.0.1:9", Session.server(host.app))
        host.type("http://127.0.0.1:9", "")
        host.tap("Use this server")
        host.await("v0.2 · parties start on housewarming.example")
    }

    @Test fun opensThePartyOfALinkAtLaunchAndWhileRunning() {
        val den = party("Den")
        val loft = party("Loft")
        host.launch(MainActivity::class.java, "housewarming://open?url=" + Uri.encode(link(den)))
        host.await("Den")
        host.deliver(link(loft))
        host.await("Loft")
        assertEquals(loft, Session.load(host.app))
    }

    @Test fun reopensTheSavedPartyAtTheNextLaunch() {
        // Leaving and launching again opens the saved party without any link.
        create("Kim's housewarming")
        host.finish()
        host.launch(MainActivity::class.java)
        host.await("Kim's housewarming")
    }
}
