/*
 * Runs the app's single screen, moving between a sign-in form, a native customer portal and an
 * embedded web view of the shop site. A session id kept in SessionStore links them. Biometric
 * unlock and cookies captured from the web view both go through confirmSession, which asks
 * ShopClient for the profile and then shows either the form or the home panel; the form's submit
 * fetches the profile itself. showHome and every web tab copy the stored session into the WebView
 * cookie jar first. Portal actions run on background threads and post their result back to the UI
 * thread.
 */
package com.meldavia.shop

import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Receives PortalCallbacks from PortalRenderer, so buttons drawn in the native portal come back
 * here as web navigations or background shop calls.
 */
class MainActivity : AppCompatActivity(), PortalCallbacks {
    /**
     * Built on first use, after the Activity exists; ShopClient and this Activity are given the
     * same store instance.
     */
    private val store by lazy { SessionStore(this) }
    private val shop by lazy { ShopClient(store) }
    private val renderer by lazy { PortalRenderer(this, this) }
    /**
     * True while the form is in create-account mode; submit reads it to choose register over
     * login, and only showCreate sets it.
     */
    private var creating = false
    /**
     * Set by openSso and cleared by openGuestStore, showCreate and a captured cookie; while true,
     * handleWebNavigation lets the web view load any https host.
     */
    private var ssoFlow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupButtons()
        setupWebView()
        setupBackNavigation()

        // An empty stored id means no earlier sign-in, so the form opens in sign-in mode;
        // otherwise the biometric gate runs before the session is checked.
        if (store.sid().isEmpty()) showCreate(false) else unlock()
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.primary).setOnClickListener { submit() }
        findViewById<Button>(R.id.switchMode).setOnClickListener { showCreate(!creating) }
        findViewById<Button>(R.id.sso).setOnClickListener { openSso() }
        findViewById<Button>(R.id.browseStore).setOnClickListener { openGuestStore() }
        findViewById<Button>(R.id.refreshPortal).setOnClickListener { loadNativePortal() }
        findViewById<Button>(R.id.signOut).setOnClickListener { signOut() }
        bindNavTabs()
    }

    private fun bindNavTabs() {
        findViewById<Button>(R.id.tabPortalNative).setOnClickListener { loadNativePortal() }
        findViewById<Button>(R.id.tabStorefront).setOnClickListener { openWebTab("/account/shop") }
        findViewById<Button>(R.id.tabPayBills).setOnClickListener { openWebTab("/account?app=customer#pay") }
        findViewById<Button>(R.id.tabAccount).setOnClickListener { openWebTab("/account?app=customer") }
    }

    private fun setupWebView() {
        val web = findViewById<WebView>(R.id.shopWeb)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        // Cookies must be accepted so onPageFinished can find the session cookie the site sets
        // after a web or SSO sign-in.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.webViewClient = object : WebViewClient() {
            // True stops the load and false lets the WebView follow the link.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleWebNavigation(request.url)

            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every page, so a session cookie set by a web sign-in is picked up
                // without a separate call.
                captureCookieSession(url)
            }
        }
    }

    // Returns true to block the navigation inside the WebView.
    private fun handleWebNavigation(uri: Uri?): Boolean {
        // Null and non-https links are blocked before any host check.
        if (uri == null) return true
        if (uri.scheme?.lowercase() != "https") return true
        val host = uri.host?.lowercase().orEmpty()
        val path = uri.path.orEmpty()
        // Admin paths on a shop host are replaced with the customer account page, even during SSO.
        if (isShopHost(host) && isAdminPath(path)) {
            openWebTab("/account?app=customer")
            return true
        }
        // During SSO any https host may load, so outside sign-in pages can be followed.
        if (ssoFlow) return false
        // A host such as checkout.paypal.com passes the suffix check, while paypal.com itself does
        // not, because the leading dot is part of the suffix.
        if (isShopHost(host) || host.endsWith(".paypal.com")) return false
        return true
    }

    /**
     * Exact matches only, on an already lowercased host, so any other subdomain is not a shop
     * host.
     */
    private fun isShopHost(host: String) =
        host == "northgatemetal.example" || host == "www.northgatemetal.example" || host == "dev.northgatemetal.example"

    /**
     * "/admin" and "/admin/orders" match, while "/administrator" does not.
     */
    private fun isAdminPath(path: String) = path == "/admin" || path.startsWith("/admin/")

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val web = findViewById<WebView>(R.id.shopWeb)
                    // Back first walks the web view's own history while it is shown.
                    if (web.visibility == android.view.View.VISIBLE && web.canGoBack()) {
                        web.goBack()
                    } else {
                        // The callback disables itself before re-dispatching, so the dispatcher
                        // falls through to the next handler or the default back behaviour instead
                        // of calling this one again.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            },
        )
    }

    private fun captureCookieSession(url: String) {
        val host = Uri.parse(url).host?.lowercase().orEmpty()
        // Only pages on a shop host trigger the check, since the cookie is read from the shop
        // origin.
        if (!isShopHost(host)) return
        val sid = extractSessionCookie()
        // Only a new, non-empty value is saved, so repeated page loads do not re-save or
        // re-confirm the same session. Saving also clears ssoFlow, which restores the host limit.
        if (sid.isNotEmpty() && sid != store.sid()) {
            store.save(sid)
            ssoFlow = false
            confirmSession()
        }
    }

    /**
     * Example: a cookie header "theme=dark; vvw_session=abc123" splits and trims into "theme=dark"
     * and "vvw_session=abc123", giving "abc123". With no such cookie the result is an empty
     * string.
     */
    private fun extractSessionCookie(): String {
        val raw = CookieManager.getInstance().getCookie("https://northgatemetal.example").orEmpty()
        return raw.split(";")
            .map { it.trim() }
            .firstOrNull { it.startsWith("vvw_session=") }
            ?.substringAfter("vvw_session=") ?: ""
    }

    /**
     * Puts the stored session into the web view's cookie jar, so pages opened by openWebTab are
     * signed in like the native client. An empty id skips this, leaving the cookies as they are.
     */
    private fun syncSessionCookie() {
        val sid = store.sid()
        if (sid.isEmpty()) return
        val cookieManager = CookieManager.getInstance()
        cookieManager.setCookie(
            "https://northgatemetal.example",
            "vvw_session=$sid; Path=/; Secure; HttpOnly; SameSite=Lax",
        )
        cookieManager.flush()
    }

    private fun unlock() {
        val auth = BiometricManager.Authenticators.BIOMETRIC_WEAK
        // When no enrolled biometric of this class can be used, the stored session is checked at
        // once without a prompt.
        if (BiometricManager.from(this).canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS) {
            confirmSession()
            return
        }

        // Gate receives the outcome on the main executor, so its callbacks can change views
        // directly.
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), Gate())
        // Pressing the negative button reports an authentication error, which Gate turns into the
        // sign-in form.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Northgate Metalworks")
            .setSubtitle("Open your customer portal")
            .setNegativeButtonText("Use password")
            .setAllowedAuthenticators(auth)
            .build()
        prompt.authenticate(info)
    }

    /**
     * The server call runs off the UI thread. Any exception becomes an empty profile, and an empty
     * email sends the user to the sign-in form.
     */
    private fun confirmSession() = Thread {
        val profile = try { shop.profile() } catch (_: Throwable) { ShopProfile("", "") }
        runOnUiThread { if (profile.email.isEmpty()) showCreate(false) else showHome(profile) }
    }.start()

    private fun openSso() {
        // The open host policy is enabled before the login page loads. The home panel shows
        // placeholder labels until a cookie is captured.
        ssoFlow = true
        findViewById<ScrollView>(R.id.authScroll).visibility = android.view.View.GONE
        findViewById<LinearLayout>(R.id.homePanel).visibility = android.view.View.VISIBLE
        findViewById<TextView>(R.id.signedIn).text = "Signing in with SSO…"
        findViewById<TextView>(R.id.roleBadge).text = "CUSTOMER SSO"
        openWebTab("/login?sso=1")
    }

    private fun openGuestStore() {
        // Guest browsing keeps the host limit and opens the storefront without touching the stored
        // session.
        ssoFlow = false
        findViewById<ScrollView>(R.id.authScroll).visibility = android.view.View.GONE
        findViewById<LinearLayout>(R.id.homePanel).visibility = android.view.View.VISIBLE
        findViewById<TextView>(R.id.signedIn).text = "Guest Shopper"
        findViewById<TextView>(R.id.roleBadge).text = "PARTS & FABRICATION STORE"
        openWebTab("/shop/")
    }

    private fun submit() {
        val status = findViewById<TextView>(R.id.status)
        status.text = "Signing in…"
        // All field values are read on the UI thread before the worker starts, because the worker
        // must not touch views.
        val email = text(R.id.email)
        val password = text(R.id.password)
        val name = text(R.id.name)
        val phone = text(R.id.phone)

        Thread {
            val msg = try {
                // Whatever string register or login returns is shown as the status. An exception
                // shows its own message instead.
                if (creating) shop.register(name, email, phone, password)
                else shop.login(email, password)
            } catch (err: Throwable) {
                err.message ?: "Could not reach Northgate Metalworks."
            }
            // The profile is fetched only after a successful sign-in, so a failed one cannot open
            // the home panel on an older stored session; the status line always shows the message.
            val profile = if (!shop.lastPostOk) ShopProfile("", "")
                else try { shop.profile() } catch (_: Throwable) { ShopProfile("", "") }
            runOnUiThread {
                status.text = msg
                if (profile.email.isNotEmpty()) showHome(profile)
            }
        }.start()
    }

    private fun showCreate(create: Boolean) {
        creating = create
        // Returning to the form also ends any SSO host allowance. Name and phone are hidden in
        // sign-in mode but are still read by submit.
        ssoFlow = false
        findViewById<ScrollView>(R.id.authScroll).visibility = android.view.View.VISIBLE
        findViewById<LinearLayout>(R.id.homePanel).visibility = android.view.View.GONE
        findViewById<EditText>(R.id.name).visibility =
            if (create) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<EditText>(R.id.phone).visibility =
            if (create) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<Button>(R.id.primary).text = if (create) "Create account" else "Sign in"
        findViewById<Button>(R.id.switchMode).text =
            if (create) "Have an account? Sign in" else "New customer? Create account"
    }

    private fun showHome(prof: ShopProfile) {
        // The cookie is synced before any web tab can be opened from the home panel.
        syncSessionCookie()
        findViewById<ScrollView>(R.id.authScroll).visibility = android.view.View.GONE
        findViewById<LinearLayout>(R.id.homePanel).visibility = android.view.View.VISIBLE
        findViewById<TextView>(R.id.signedIn).text = prof.email
        findViewById<TextView>(R.id.roleBadge).text = "CUSTOMER PORTAL & STORE"
        loadNativePortal()
    }

    private fun loadNativePortal() {
        // The portal needs a session, so without one the public shop opens instead.
        if (store.sid().isEmpty()) {
            openWebTab("/shop/")
            return
        }
        findViewById<ScrollView>(R.id.portalScroll).visibility = android.view.View.VISIBLE
        findViewById<WebView>(R.id.shopWeb).visibility = android.view.View.GONE
        val container = findViewById<LinearLayout>(R.id.portalContainer)
        Thread {
            // A failed fetch becomes an empty JSON object, whose optBoolean("ok") is false. Server
            // errors and exceptions therefore both fall back to the web account page.
            val snap = try { shop.portalSnapshot() } catch (_: Throwable) { JSONObject() }
            runOnUiThread {
                if (snap.optBoolean("ok")) renderer.render(container, snap)
                else openWebTab("/account?app=customer")
            }
        }.start()
    }

    private fun openWebTab(path: String) {
        // Each web tab re-syncs the cookie first, so a session saved after the WebView last loaded
        // still applies.
        syncSessionCookie()
        findViewById<ScrollView>(R.id.portalScroll).visibility = android.view.View.GONE
        val web = findViewById<WebView>(R.id.shopWeb)
        web.visibility = android.view.View.VISIBLE
        // The path is appended as given, so callers pass a leading slash and already encoded query
        // values.
        web.loadUrl("https://northgatemetal.example$path")
    }

    override fun onPayInvoice(invoiceNumber: String, amountDollars: String) {
        // Both values are percent-encoded, so an invoice "INV 7&1" becomes "INV%207%261" and
        // cannot add extra query parameters.
        openWebTab("/pay?invoice=${Uri.encode(invoiceNumber)}&amount=${Uri.encode(amountDollars)}")
    }

    override fun onOpenStorefront() = openWebTab("/account/shop")

    override fun onRequestQuoteChange(quoteId: Int, message: String) {
        runPortalAction { shop.requestQuoteChange(quoteId, message) }
    }

    override fun onSubmitQuoteRequest(details: String, smsOptIn: Boolean) {
        runPortalAction { shop.submitQuoteRequest(details, smsOptIn) }
    }

    override fun onSavePreferences(
        name: String,
        phone: String,
        address: String,
        bills: Boolean,
        news: Boolean,
        sms: Boolean,
    ) {
        runPortalAction {
            shop.savePreferences(name, phone, address, bills, news, sms)
        }
    }

    /**
     * The toast shows the message from the shop call or its exception. The portal then reloads so
     * the change appears.
     */
    private fun runPortalAction(work: () -> String) = Thread {
        val msg = try { work() } catch (err: Throwable) { err.message ?: "Action failed." }
        runOnUiThread {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            loadNativePortal()
        }
    }.start()

    private fun signOut() {
        // The session goes to the thread as it is now, since the store is cleared before it runs.
        val sid = store.sid()
        // Logout runs in the background and is not awaited. The store and all web view cookies are
        // cleared right away, so the app signs out locally even if the server call fails.
        Thread { shop.logout(sid) }.start()
        store.clear()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        showCreate(false)
        findViewById<TextView>(R.id.status).text = ""
    }

    /**
     * Values are trimmed, so surrounding spaces never reach ShopClient.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    private inner class Gate : BiometricPrompt.AuthenticationCallback() {
        // Success only leads to a server check of the stored session, and the form appears if that
        // check finds no profile.
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
            confirmSession()

        // Any error, including cancel or the negative button, goes to the sign-in form without
        // clearing the stored session.
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = showCreate(false)
    }
}
