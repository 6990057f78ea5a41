/*
 * Parses each step into a verb and the rest, hands it to AndroidHost, then waits 1.5 s and prints
 * what the screen shows. Failing steps throw and end the test before the screenshot is taken.
 */
package dev.quabebex.housewarming

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import dev.quabebex.housewarming.data.Session
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): launches MainActivity under Robolectric as the launcher would, with the
 * app's server setting pointed at -Dhw.server, or SpikeActivity with -Dhw.spike. Then it runs the
 * steps of -Dhw.steps (separated by ';'), prints the screen's text after each, and saves
 * target/start.png at the end. Steps: `tap TEXT`, `type LABEL=TEXT`, `page METHOD ARG|ARG…` (the
 * video page calling the bridge), `link URL` (a link sent to the running app), `relaunch`,
 * `wait SECONDS`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val host = AndroidHost(compose)
        // The setting is saved before launch. Without hw.server the stored setting is left as it
        // was.
        System.getProperty("hw.server")?.let { Session.saveServer(host.app, it) }
        val type = if (System.getProperty("hw.spike") != null) SpikeActivity::class.java else MainActivity::class.java
        // hw.link is passed to the first launch, or null when it is unset. A "relaunch" step
        // launches without it.
        host.launch(type, System.getProperty("hw.link"))
        host.settle(1500)
        show(host, "launched ${type.simpleName}")
        System.getProperty("hw.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, rest) = (step.split(' ', limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "tap" -> host.tap(rest)
                "type" -> host.type(rest.substringBefore('='), rest.substringAfter('='))
                "page" -> {
                    // For "page playing jNQXAC9IVRw|19.0", method is "playing" and the arguments
                    // are "jNQXAC9IVRw" and the Double 19.0. Empty pieces from "||" or a trailing
                    // "|" are dropped.
                    val (method, args) = (rest.split(' ', limit = 2) + "").let { it[0] to it[1] }
                    host.page(method, *args.split('|').filter { it.isNotEmpty() }.map(::argument).toTypedArray())
                }
                "link" -> host.deliver(rest)
                "relaunch" -> { host.finish(); host.launch(type) }
                "wait" -> host.pass(rest.toInt())
                else -> error("Unknown step: $step")
            }
            host.settle(1500)
            show(host, step)
        }
        host.screenshot(File("target/start.png"))
        println("Screenshot: target/start.png")
    }

    /**
     * The order matters. "true" becomes a Boolean, "19" an Int and "19.0" a Double, while anything
     * else stays a String. toBooleanStrictOrNull accepts only lowercase "true" or "false", so
     * "True" stays text.
     */
    private fun argument(text: String): Any =
        text.toBooleanStrictOrNull() ?: text.toIntOrNull() ?: text.toDoubleOrNull() ?: text

    private fun show(host: AndroidHost, step: String) {
        println("==== $step")
        println(host.screen())
        host.notification()?.let { println("[notification] $it") }
        // Any exception from loadedUrl() is swallowed, so the web view line is simply left out.
        runCatching { host.loadedUrl() }.getOrNull()?.let { println("[webview] $it") }
    }
}
