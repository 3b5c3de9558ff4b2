/*
 * Exercises the shop WebView inside MainActivity: the tabs and their URLs with the session cookie
 * set, the guest store, single sign-on ending on a shop page, the navigation guard and back
 * handling. blocks calls the WebViewClient's shouldOverrideUrlLoading directly with a hand-made
 * main-frame GET request, so the guard's decision is tested without loading any page. Loaded URLs
 * come from Robolectric's WebView shadow, which records loadUrl calls.
 */
package com.meldavia.shop

import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.meldavia.shop.Host.home
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val shop = "https://northgatemetal.example"

    private fun MainActivity.web() = findViewById<WebView>(R.id.shopWeb)
    private fun MainActivity.loaded() = shadowOf(web()).lastLoadedUrl
    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /** What the web view's client answers when the page asks to go to [url]: true blocks it. */
    private fun MainActivity.blocks(url: String) = web().webViewClient.shouldOverrideUrlLoading(
        web(),
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
    )

    @Test
    fun tabsOpenTheirPagesSignedIn() {
        val activity = Host.signedIn()
        Host.waitFor { Host.texts(activity.findViewById(R.id.portalContainer)).isNotEmpty() }
        // Every tab must carry this cookie: the stored session id under the vvw_session name that
        // the server reads.
        val cookie = "vvw_session=" + SessionStore(activity).sid()
        Host.button(activity.findViewById(R.id.portalContainer), "Browse Online Parts & Fabrication Store").performClick()
        assertEquals("$shop/account/shop", activity.loaded())
        // Each tab loads its own path on the shop host. The cookie is checked on every tab, so a
        // tab that dropped the session would fail.
        for ((tab, path) in listOf(
            R.id.tabStorefront to "/account/shop",
            R.id.tabPayBills to "/account?app=customer#pay",
            R.id.tabAccount to "/account?app=customer",
        )) {
            activity.click(tab)
            assertEquals(shop + path, activity.loaded())
            assertEquals(View.VISIBLE, activity.web().visibility)
            assertEquals(cookie, CookieManager.getInstance().getCookie(shop))
        }
        // The native tab hides the web view again and shows the portal list.
        activity.click(R.id.tabPortalNative)
        assertEquals(View.GONE, activity.web().visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.portalScroll).visibility)
    }

    @Test
    fun guestStoreOpensWithoutSigningIn() {
        val activity = Host.launch()
        activity.click(R.id.browseStore)
        assertEquals("Guest Shopper", activity.findViewById<TextView>(R.id.signedIn).text.toString())
        assertEquals("$shop/shop/", activity.loaded())
        // A guest visit stores no session id.
        assertEquals("", SessionStore(activity).sid())
    }

    @Test
    fun ssoSessionFromAShopPageOpensHome() {
        val activity = Host.launch()
        activity.click(R.id.sso)
        assertEquals("$shop/login?sso=1", activity.loaded())
        // While SSO is in progress, https pages on another host pass, but the same host over http
        // is blocked, and so is the shop's /admin.
        assertFalse(activity.blocks("https://id.example/authorize"))
        assertTrue(activity.blocks("http://id.example/authorize"))
        assertTrue(activity.blocks("$shop/admin"))

        // The web renderer's part: the shop's sign-in pages made a session and set its cookie.
        val sid = "sso-" + UUID.randomUUID()
        Host.server.sessions[sid] = "dana@example.com"
        CookieManager.getInstance().setCookie(shop, "vvw_session=$sid")
        // A page finishing on another host leaves SessionStore empty. Only a finish on the shop
        // host copies the vvw_session cookie into SessionStore and opens home.
        activity.web().webViewClient.onPageFinished(activity.web(), "https://id.example/done")
        assertEquals("", SessionStore(activity).sid())
        activity.web().webViewClient.onPageFinished(activity.web(), "$shop/account")
        assertEquals(sid, SessionStore(activity).sid())
        Host.waitFor { activity.findViewById<TextView>(R.id.signedIn).text == "dana@example.com" }
        assertTrue(activity.home())
        // Once signed in, the identity host is blocked again;
        // navigationGuardAllowsShopAndPaypalPagesOnly shows the same for any foreign host outside
        // SSO.
        assertTrue(activity.blocks("https://id.example/authorize"))
    }

    @Test
    fun navigationGuardAllowsShopAndPaypalPagesOnly() {
        val activity = Host.launch()
        assertTrue(activity.blocks("http://northgatemetal.example/shop/"))
        assertTrue(activity.blocks("https://www.northgatemetal.example/admin/orders"))
        assertEquals("$shop/account?app=customer", activity.loaded())
        assertFalse(activity.blocks("https://dev.northgatemetal.example/administrator"))
        assertFalse(activity.blocks("$shop/shop/"))
        assertFalse(activity.blocks("https://www.paypal.com/checkout"))
        assertTrue(activity.blocks("https://paypal.com/checkout"))
        assertTrue(activity.blocks("https://other.example/"))
        assertTrue(activity.blocks("intent://northgatemetal.example/"))
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        val activity = Host.launch()
        val web = shadowOf(activity.web())
        activity.click(R.id.browseStore)
        // With history available, the first back press calls goBack once and keeps the activity
        // open. With none, the second press finishes the activity.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
