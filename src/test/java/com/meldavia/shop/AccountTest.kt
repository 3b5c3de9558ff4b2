/*
 * Drives MainActivity's sign-in screen under Robolectric against the server that Host starts. It
 * covers account creation, password sign-in, resuming a stored session on a later launch, the
 * biometric unlock prompt and sign-out. Each test launches the activity through Host and fills the
 * form with Host.send, which returns once the status leaves its in-progress text. The test then
 * reads the views' visibility and text, and home() tells whether the signed-in panel is shown.
 * Tests about a stored session first call Host.signedIn, so the next launch finds the session id
 * that SessionStore holds.
 */
package com.meldavia.shop

import com.meldavia.shop.Host.home
import com.meldavia.shop.Host.send
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Gives the status line as a plain string, so assertEquals can compare it with message texts.
     */
    private fun MainActivity.status() = findViewById<TextView>(R.id.status).text.toString()

    /**
     * Tells Robolectric's shadow of the system BiometricManager whether authentication is usable.
     * The tests below show this decides whether a launch with a stored session stops at the
     * biometric prompt (true) or resumes straight to home (false).
     */
    private fun biometrics(usable: Boolean) = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java),
    ).setCanAuthenticate(usable)

    @Test
    fun createAccountOpensPortalAndATakenEmailIsRefused() {
        // A random address, because the server keeps accounts in memory and is shared by every
        // test that uses Host, so a fixed address would already be taken on a second use.
        val email = "new-${UUID.randomUUID()}@example.com"
        val activity = Host.launch()
        // Create-account mode shows the name and phone fields, which StartTest shows are hidden in
        // sign-in mode.
        activity.findViewById<Button>(R.id.switchMode).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.name).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.phone).visibility)
        activity.send("dana@example.com", "pw-1", "Lee Park", "555-0100")
        assertEquals("An account with that email already exists.", activity.status())
        assertFalse(activity.home())

        activity.send(email, "pw-1", "Lee Park", "555-0100")
        assertEquals("Account created. Biometric unlock is ready.", activity.status())
        assertTrue(activity.home())
        assertEquals(email, activity.findViewById<TextView>(R.id.signedIn).text.toString())
        assertEquals("CUSTOMER PORTAL & STORE", activity.findViewById<TextView>(R.id.roleBadge).text.toString())
        // The portal fills in after the home panel appears, so its text is polled until the name
        // given at registration shows up.
        Host.waitFor { "Lee Park" in Host.texts(activity.findViewById(R.id.portalContainer)) }
    }

    @Test
    fun signInChecksThePassword() {
        val activity = Host.launch()
        activity.send("dana@example.com", "wrong")
        assertEquals("Wrong email or password.", activity.status())
        assertFalse(activity.home())
        activity.send("dana@example.com", "anvil-42")
        assertEquals("Signed in to Customer Portal.", activity.status())
        assertTrue(activity.home())
        assertEquals("dana@example.com", activity.findViewById<TextView>(R.id.signedIn).text.toString())
    }

    @Test
    fun laterLaunchResumesAKnownSessionOnly() {
        Host.signedIn()
        biometrics(false)
        val resumed = Host.launch()
        Host.waitFor { resumed.home() }
        assertEquals("dana@example.com", resumed.findViewById<TextView>(R.id.signedIn).text.toString())

        // With the server's sessions cleared, the id the app still holds is unknown to the server,
        // so this launch must end on the sign-in form instead of home.
        Host.server.sessions.clear()
        val expired = Host.launch()
        Host.waitFor { expired.findViewById<TextView>(R.id.primary).text == "Sign in" }
        assertFalse(expired.home())
    }

    @Test
    fun biometricPromptUnlocksOrFallsBackToPassword() {
        Host.signedIn()
        biometrics(true)
        val unlocked = Host.launch()
        // With biometrics usable, the launch stops at the prompt, and home stays hidden until the
        // prompt succeeds.
        assertEquals("Unlock Northgate Metalworks", ShadowBiometricPrompt.getCurrentPrompt()!!.title.toString())
        assertFalse(unlocked.home())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.waitFor { unlocked.home() }

        val refused = Host.launch()
        // After a lockout error the sign-in form comes back, and the password path still refuses a
        // wrong password.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many tries")
        Host.waitFor { refused.findViewById<View>(R.id.authScroll).visibility == View.VISIBLE }
        assertFalse(refused.home())
        refused.send("dana@example.com", "wrong")
        assertEquals("Wrong email or password.", refused.status())
        assertFalse(refused.home())
    }

    @Test
    fun signOutEndsTheSessionEverywhere() {
        val activity = Host.signedIn()
        // The id is read before signing out so the server's session map can be checked for it
        // afterwards.
        val sid = SessionStore(activity).sid()
        assertTrue(Host.server.sessions.containsKey(sid))
        activity.findViewById<Button>(R.id.signOut).performClick()
        assertFalse(activity.home())
        assertEquals("", activity.status())
        assertEquals("", SessionStore(activity).sid())
        // Sign-out clears the shop's cookie as well as the stored id. The server's removal of the
        // session is polled for, since the app's request reaches it from another thread.
        assertEquals(null, CookieManager.getInstance().getCookie("https://northgatemetal.example"))
        Host.waitFor { !Host.server.sessions.containsKey(sid) }
    }
}
