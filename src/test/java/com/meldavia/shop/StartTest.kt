/*
 * Checks the screen a launch with no stored session shows. Only the sign-in form is visible, with
 * just the email and password fields, while the home panel and the account-creation fields stay
 * hidden. The buttons are labelled for signing in and for switching to account creation.
 */
package com.meldavia.shop

import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withoutSessionTheSignInFormShows() {
        val activity = Host.launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authScroll).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homePanel).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.name).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.phone).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.email).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.password).visibility)
        assertEquals("Sign in", activity.findViewById<Button>(R.id.primary).text.toString())
        assertEquals("New customer? Create account", activity.findViewById<Button>(R.id.switchMode).text.toString())
    }
}
