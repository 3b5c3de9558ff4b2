/*
 * Checks the native customer portal that MainActivity draws from the server's portal snapshot. It
 * covers the rendered sections, the pay box that opens a web page, and the forms for quote
 * changes, quote requests and preferences. Every test signs in through Host and waits with
 * portalOf until the portal container has any text, then finds widgets by label or hint. post
 * waits for both the success toast and a new button instance, which shows the portal was rebuilt
 * from a fresh fetch, so the assertions that follow read the server's updated state.
 */
package com.meldavia.shop

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    private fun MainActivity.portal() = findViewById<LinearLayout>(R.id.portalContainer)
    private fun MainActivity.shown() = Host.texts(portal())
    /**
     * The URL last passed to the shop web view, as recorded by Robolectric's WebView shadow.
     */
    private fun MainActivity.loaded() = shadowOf(findViewById<WebView>(R.id.shopWeb)).lastLoadedUrl

    private fun portalOf(activity: MainActivity) = activity.apply { Host.waitFor { shown().isNotEmpty() } }

    /** Clicks [label] with a blank form: [warning] toasts and nothing reaches the server. */
    private fun MainActivity.blank(label: String, warning: String) {
        Host.button(portal(), label).performClick()
        // No server answer is awaited: a short pause and one looper run are enough for a check
        // made on the tap. A toast count of one then shows that only the local warning appeared.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(warning, ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /** Clicks [label], then waits for [toast] and for the portal to be drawn anew. */
    private fun MainActivity.post(label: String, toast: String) {
        val clicked = Host.button(portal(), label).apply { performClick() }
        // Identity is compared because the rebuilt button has the same label, so only a different
        // instance proves the portal was redrawn.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == toast && Host.button(portal(), label) !== clicked }
    }

    @Test
    fun portalRendersTheCustomersSectionsAndRefreshFetchesAgain() {
        val activity = portalOf(Host.signedIn())
        assertTrue(
            activity.shown().containsAll(
                listOf(
                    "Dana Reyes", "Welcome to the Northgate Metalworks customer portal.",
                    "Invoices & Required Deposits", "INV-1001 · open", "Total $480.00 · Balance $240.00 · Due 2027-01-15",
                    "Required deposit due now: $120.00", "120.00", "Pay Invoice / Deposit", "INV-0990 · paid",
                    "Custom Welding Quotes", "Total $1500.00 · Required deposit $750.00", "• Hitch weld (2 hrs) — $150.00",
                    "Send Change Request", "Storefront Orders & Tracking", "ORD-501 · shipped (paid)",
                    "Delivery · Total $64.50 · Tracking: 1Z999AA10123456784", "Request a New Quote",
                    "Payment Receipts", "RCT-3301 · $95.00 · card (INV-0990)", "Shop Messages",
                    "Your frame is in the shop", "We start on the trailer frame Monday.",
                    "Profile & Notification Preferences", "555-0142", "12 Foundry Lane",
                ),
            ),
        )
        // Two invoices are listed, yet exactly one pay button is drawn.
        assertEquals(1, Host.views(activity.portal()).count { it is Button && it.text == "Pay Invoice / Deposit" })

        // With the server's sessions cleared, the refresh is refused, and the app loads the
        // account page in the web view and hides the native portal.
        Host.server.sessions.clear()
        activity.findViewById<Button>(R.id.refreshPortal).performClick()
        Host.waitFor { activity.loaded() == "https://northgatemetal.example/account?app=customer" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.portalScroll).visibility)
    }

    @Test
    fun payBoxOpensTheEncodedPayPage() {
        val activity = portalOf(Host.signedIn())
        // The amount is trimmed and percent-encoded, so " 50&1 " becomes amount=50%261 and its &
        // cannot start a new query parameter.
        Host.input(activity.portal(), "Amount (USD)").setText(" 50&1 ")
        Host.button(activity.portal(), "Pay Invoice / Deposit").performClick()
        assertEquals("https://northgatemetal.example/pay?invoice=INV-1001&amount=50%261", activity.loaded())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.shopWeb).visibility)
    }

    @Test
    fun quoteChangeIsSentAndShownAfterReload() {
        val activity = portalOf(Host.signedIn())
        // This warning text differs from the server's own message for an empty change, so it
        // proves the check happens in the app.
        activity.blank("Send Change Request", "Enter the change you want.")
        Host.input(activity.portal(), "Ask for a change on this quote…").setText("Add a second hitch")
        activity.post("Send Change Request", "Change request sent to shop.")
        assertTrue("Q-0007 rev 2 · change requested" in activity.shown())
        // The note is matched with endsWith because the change request is added after any earlier
        // notes on the quote.
        assertTrue(activity.shown().any { it.endsWith("Change requested: Add a second hitch") })
    }

    @Test
    fun quoteRequestIsSentAndShownAfterReload() {
        // A new account is used so its quote list starts empty and the stats line can read Quotes:
        // 1 · Orders: 0.
        val activity = portalOf(Host.signedIn(create = true))
        activity.blank("Submit Quote Request", "Describe your project first.")
        Host.input(activity.portal(), "Describe welding, trailer repair, or custom fabrication needed…").setText("Gate hinges")
        Host.button(activity.portal(), "Text me updates about this quote").performClick()
        activity.post("Submit Quote Request", "Quote request submitted.")
        // Quote numbers come from a counter shared by the whole run, so only the pattern is
        // checked, not the digits.
        assertTrue(activity.shown().any { it.matches(Regex("Q-\\d{4} rev 0 · requested")) })
        assertTrue(activity.shown().containsAll(listOf("Gate hinges", "Quotes: 1 · Orders: 0 · Deposit terms: Standard")))
    }

    @Test
    fun preferencesAreSavedAndShownAfterReload() {
        val activity = portalOf(Host.signedIn(create = true))
        Host.input(activity.portal(), "Name").setText("Ana Ortiz")
        Host.input(activity.portal(), "Phone").setText("555-0199")
        Host.input(activity.portal(), "Address").setText("9 Kiln Road")
        // Each click toggles one box. The expected false, true, true below means the boxes started
        // as true, false, false for a new account.
        for (box in listOf("Email invoices, quotes & receipts", "Email shop news", "Text messages about jobs & bills")) {
            Host.button(activity.portal(), box).performClick()
        }
        activity.post("Save Profile & Preferences", "Preferences saved.")
        assertTrue(activity.shown().containsAll(listOf("Ana Ortiz", "555-0199", "9 Kiln Road")))
        // drop(1) skips the one check box drawn ahead of the three preference boxes, leaving those
        // three in layout order.
        val boxes = Host.views(activity.portal()).filterIsInstance<CheckBox>().drop(1).map { it.isChecked }
        assertEquals(listOf(false, true, true), boxes)
    }
}
