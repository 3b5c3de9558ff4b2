package com.meldavia.shop

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/** The host's part for tests and the start: the shop server's replacement, and the app's launch. */
object Host {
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
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun button(root: View, label: String): Button =
        root.findViewsWithText(label).single() as Button

    private fun View.findViewsWithText(label: String): List<View> = when (this) {
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findViewsWithText(label) }
        is Button -> if (text.toString() == label) listOf(this) else emptyList()
        else -> emptyList()
    }
}
