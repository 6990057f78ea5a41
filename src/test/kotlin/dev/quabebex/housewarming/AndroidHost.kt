/*
 * Drives the app under Robolectric as a device, a user and the video page together would, for the
 * UI tests. launch builds an activity through its controller, and every action ends in settle,
 * which alternates Compose idling, a short run of the main looper, service handling and a real
 * sleep so that network threads can answer. Reads go the other way: screen gathers text from both
 * the view tree and the Compose semantics tree, loadedUrl and page reach the WebView through its
 * shadow, and notification reads the service's foreground notification. Only one activity and one
 * playback service are tracked at a time.
 */
package dev.quabebex.housewarming

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.quabebex.housewarming.player.PlaybackService
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the part of the Android host for the start and the tests: launches activities as the
 * launcher would, starts and stops the services the app asks for, and plays the video page's part
 * by calling the bridge the app registers, as PlayerScripts.HOOK or SpikeActivity.HOOK_JS would.
 * A person's taps and typing go through Compose's ui-test, or straight to the views.
 */
class AndroidHost(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var activity: Activity
        private set
    private var controller: ActivityController<out Activity>? = null
    private var service: ServiceController<PlaybackService>? = null

    init {
        // Every test is a fresh process on a device. In one JVM, the view-model factory would keep
        // the application of the first test, and with it that test's saved party.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * A null link starts the activity as the launcher does, and a link arrives as a browsable VIEW
     * intent. setup() takes the activity through create, start and resume before the first settle.
     */
    fun <A : Activity> launch(type: Class<A>, link: String? = null): A {
        val intent = if (link == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        val controller = Robolectric.buildActivity(type, intent.setClass(app, type)).setup()
        this.controller = controller
        activity = controller.get()
        settle()
        return controller.get()
    }

    /** Recreates the running activity, as turning the device does; view models stay. */
    fun recreate() {
        // Needs an activity from launch, because after finish the controller is null and the !!
        // throws.
        controller?.recreate()
        activity = controller!!.get()
        settle()
    }

    /** Ends the running activity, as leaving the app does. */
    fun finish() {
        // The controller is dropped afterwards, so a second finish does nothing, such as a test's
        // own finish followed by its tearDown.
        controller?.pause()?.stop()?.destroy()
        controller = null
        settle()
    }

    /** A link sent to the running activity, as a browser hands one to a singleTop activity. */
    fun deliver(link: String) {
        controller?.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        settle()
    }

    /** Lets the app work: the main looper runs while the network answers, up to [ms]. */
    fun settle(ms: Long = 400, done: () -> Boolean = { false }) {
        // Each round waits for Compose, runs main-looper work due in the next 20 ms of looper
        // time, handles service requests, then sleeps 20 ms of real time for the server's answers.
        // The do-while makes even ms = 0 run one round. done is checked after each round and ends
        // the wait early.
        val end = System.currentTimeMillis() + ms
        do {
            compose.waitForIdle()
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            runServices()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits until [what] shows on screen, failing after a while. */
    fun await(what: String) {
        settle(10_000) { what in screen() }
        check(what in screen()) { "\"$what\" never showed; the screen shows:\n${screen()}" }
    }

    /** Moves the clock on by [seconds], as time passing does. */
    fun pass(seconds: Int) {
        // Advances looper time in one-second steps and runs what falls due in each, so pass(30)
        // covers six runs of a task that repeats every 5 seconds.
        repeat(seconds) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
        settle()
    }

    fun tap(text: String) {
        // An exact-text match among plain views wins. Otherwise the first Compose node with that
        // text is scrolled into view and clicked, and no match at all fails on [0].
        val view = views().firstOrNull { it is TextView && it.text.toString() == text }
        if (view != null) view.performClick() else compose.onAllNodes(hasText(text))[0].scrolledTo().performClick()
        settle()
    }

    /** Types into the field labelled [label] (Compose) or with the id [label] (views). */
    fun type(label: String, text: String) {
        // Views are matched by the resource entry name of their id, and Compose fields by a shown
        // label on a node that accepts text. performTextReplacement replaces whatever the field
        // held.
        val field = views().firstOrNull { it is EditText && idName(it) == label } as EditText?
        if (field != null) field.setText(text) else {
            compose.onAllNodes(hasText(label) and hasSetTextAction())[0].scrolledTo().performTextReplacement(text)
        }
        settle()
    }

    /** A node below the fold is scrolled to first, as a person would. */
    private fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }

    /** Calls the page bridge's [method] on the screen's WebView, as the page's script would; settle to see what follows. */
    fun page(method: String, vararg args: Any) {
        // Uses the first WebView in the tree and the interface registered under "HW", with the
        // method found by name and argument count.
        val web = views().filterIsInstance<WebView>().first()
        val bridge = shadowOf(web).getJavascriptInterface("HW")
        val target = bridge.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        target.isAccessible = true
        // Numbers are converted to the parameter's primitive type. For example,
        // host.page("failed", "media element error", 150) passes 150 as an Int, and a 245 given
        // for a Double parameter becomes 245.0.
        val values = args.zip(target.parameterTypes) { arg, param ->
            when {
                arg is Number && param == Double::class.javaPrimitiveType -> arg.toDouble()
                arg is Number && param == Int::class.javaPrimitiveType -> arg.toInt()
                else -> arg
            }
        }
        // A page calls the bridge from a thread of its own, never the main one.
        thread { target.invoke(bridge, *values.toTypedArray()) }.join()
    }

    /** The URL the screen's WebView was last told to load. */
    fun loadedUrl(): String? = shadowOf(views().filterIsInstance<WebView>().first()).lastLoadedUrl

    /** The text of the running service's foreground notification, or null without one. */
    fun notification(): String? = service?.let { shadowOf(it.get()).lastForegroundNotification }
        ?.extras?.getCharSequence("android.text")?.toString()

    /** Every text on the screen, views first, then Compose nodes, dialogs included. */
    fun screen(): String {
        // View texts come before Compose texts, one per line with blank ones dropped, so a test
        // can look for an exact line with lines().
        val fromViews = views().filterIsInstance<TextView>().map { it.text.toString() }
        // Passing false lets a screen with no Compose root return no nodes instead of failing.
        val fromCompose = compose.onAllNodes(isRoot()).fetchSemanticsNodes(false).flatMap { texts(it) }
        return (fromViews + fromCompose).filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * Draws the window's decor view into a bitmap of its current size, so the window must already
     * be laid out; a zero width or height makes createBitmap throw.
     */
    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Takes a node's Text values, then its EditableText, then the same for its children depth
     * first, so the contents of typed fields show up too.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { texts(it) }

    private fun views(): List<View> {
        // Walks depth first from the decor view, listing each parent ahead of its children.
        fun walk(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } }.orEmpty())
        return walk(activity.window.decorView)
    }

    /**
     * The lookup throws for a view without a resource id, and that failure becomes null.
     */
    private fun idName(view: View) = runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    /**
     * Stops the service when the app asks, and starts it with the newest intent the app sent. Asks
     * that come between two looks are taken stops first, as the app's last word is what stands.
     */
    private fun runServices() {
        // Each read of nextStoppedService takes one request off its queue, so the empty loop
        // drains them all; the service, if any, is then destroyed.
        val shadow = shadowOf(app)
        if (shadow.nextStoppedService != null) {
            while (shadow.nextStoppedService != null) Unit
            service?.destroy()
            service = null
        }
        // Reading nextStartedService until it returns null drains the start requests and keeps
        // only the newest. A running service gets that intent as another start command; otherwise
        // a service is built with it and created first.
        generateSequence { shadow.nextStartedService }.lastOrNull()?.let { intent ->
            val running = service ?: Robolectric.buildService(PlaybackService::class.java, intent).create()
            running.withIntent(intent).startCommand(0, 1)
            service = running
        }
    }
}
