/*
 * Gives the tests one shared server and helpers that launch MainActivity as Android does, fill and
 * submit its form, and pump the main looper while the app's network work finishes. launch touches
 * the lazy server first, so it is listening before the activity can make a request. waitFor is
 * what lets results posted back to the main thread arrive, and send and signedIn build on it.
 * views, texts, button and input walk a view tree to find portal widgets that have no ids.
 */
package com.meldavia.shop

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/** The host's part for tests and the start: the shop server's replacement, and the app's launch. */
object Host {
    /**
     * Built and started only on first use, reading the seed from a path relative to the working
     * directory.
     */
    val server by lazy { ShopServer(File("stubs/seed.json")).also { it.start() } }

    /** Starts the manifest's launcher activity, as Android does. */
    fun launch(): MainActivity {
        server
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Runs the main looper until [done] holds, while the app's threads talk to the server. */
    fun waitFor(done: () -> Boolean) {
        // Fails after 15 seconds. Each round sleeps 20 ms so background threads can make progress,
        // then runs every task queued on the main looper.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Fills the sign-in form and presses its main button, then waits for the answer. */
    fun MainActivity.send(email: String, password: String, name: String = "", phone: String = "") {
        findViewById<EditText>(R.id.email).setText(email)
        findViewById<EditText>(R.id.password).setText(password)
        findViewById<EditText>(R.id.name).setText(name)
        findViewById<EditText>(R.id.phone).setText(phone)
        findViewById<Button>(R.id.primary).performClick()
        // Returns on any outcome once the in-progress text is gone, so callers check the status or
        // home() themselves.
        waitFor { findViewById<TextView>(R.id.status).text != "Signing in…" }
    }

    fun MainActivity.home() = findViewById<View>(R.id.homePanel).visibility == View.VISIBLE

    /** A launch signed in as the seeded customer, or as a new one when [create]. */
    fun signedIn(create: Boolean = false): MainActivity = launch().apply {
        if (create) {
            findViewById<Button>(R.id.switchMode).performClick()
            // Only email and password are filled here, so the new account's name and phone are
            // blank.
            send("new-${UUID.randomUUID()}@example.com", "pw-1")
        } else {
            send("dana@example.com", "anvil-42")
        }
        // Fails at once if the launch did not reach the home panel, so later failures are not
        // blamed on the portal.
        check(home())
    }

    /**
     * Depth-first with each parent before its children, so the order of texts and check boxes
     * follows the layout.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * single throws unless exactly one match exists. CheckBox extends Button, so check boxes are
     * found here by their label too.
     */
    fun button(root: View, label: String) = views(root).filterIsInstance<Button>().single { it.text == label }

    fun input(root: View, hint: String) = views(root).filterIsInstance<EditText>().single { it.hint == hint }
}
