/*
 * Exercises the session life cycle through the UI with FakeService as the backend: captcha-gated
 * login, PIN creation, the PIN gate with its attempt limit and lock, refresh and revoke of the
 * refresh token, and the gate closing on a 401. Assertions read the stored session from the
 * aldetec_session preferences and the bodies each auth route received, so each test checks both
 * what the user sees and what was persisted or sent.
 */
package id.aldetec.app

import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SessionTest {
    private val service = FakeService()
    private val app = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(service).around(app)

    /**
     * Breadth-first walk of the view tree from the decor view: views that are not groups are
     * dropped, groups add their children, and the first WebView found is returned; with none,
     * first() ends it in NoSuchElementException.
     */
    private fun webView(): WebView {
        val views = mutableListOf(app.activity.window.decorView)
        while (views.first() !is WebView) {
            (views.removeAt(0) as? android.view.ViewGroup)?.let { group -> repeat(group.childCount) { views += group.getChildAt(it) } }
        }
        return views.first() as WebView
    }

    /**
     * After logout or an expired refresh, none of the PIN hash, refresh token or access token may
     * remain in preferences.
     */
    private fun storedPinGone() {
        assertNull(preferences.getString("pinHash", null))
        assertNull(preferences.getString("refreshToken", null))
        assertNull(preferences.getString("token", null))
    }

    @Test
    fun loginTakesTheCaptchaTokenFromTheBridge() {
        service.on("POST /auth/mobile/login", """{"data":{"accessToken":"akses"}}""")
        app.type("Username atau email", "budi")
        app.type("Kata sandi", "rahasia")
        val button = app.onNode(hasText("Masuk") and hasClickAction())
        // Without a captcha token the login button stays disabled even with both fields filled.
        button.assertIsNotEnabled()
        // The bridge is registered on the login page's WebView under the name AldetecTurnstile;
        // the test calls it directly instead of running the widget's JavaScript.
        val bridge = shadowOf(webView()).getJavascriptInterface("AldetecTurnstile") as TurnstileJavascriptBridge
        bridge.onToken("captcha-1")
        app.waitUntil(5_000) { app.onAllNodes(hasText("Masuk") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // An expiry must disable the button again and show a message, so the stale token cannot be
        // sent.
        bridge.onExpired()
        app.waitForText("Captcha kedaluwarsa")
        button.assertIsNotEnabled()
        bridge.onToken("captcha-2")
        app.click("Masuk")
        app.waitForText("Buat PIN aplikasi")
        val sent = service.sent("POST /auth/mobile/login").single()
        // Only the second token may be sent, showing that the expired one was replaced.
        assertEquals("budi captcha-2", sent.getString("identifier") + " " + sent.getString("turnstileToken"))
        assertEquals("akses", preferences.getString("token", null))
    }

    @Test
    fun pinSetupChecksTheRepeatThenStoresSaltAndHashAndUnlocks() {
        app.restart("token" to "login")
        app.type("PIN 6 angka", "123456")
        app.type("Ulangi PIN", "654321")
        app.click("Simpan PIN")
        app.waitForText("PIN dan ulangannya tidak sama.")
        // A mismatch is caught on the device, so no setup request is made.
        assertTrue(service.sent("POST /auth/mobile/session/setup").isEmpty())
        app.signIn(service)
        assertEquals("123456", service.sent("POST /auth/mobile/session/setup").last().getString("pin"))
        val salt = preferences.getString("pinSalt", null)!!
        // The stored hash must equal a fresh derivation from the stored salt and the PIN.
        assertEquals(deriveLocalPinHash("123456", salt), preferences.getString("pinHash", null))
        assertEquals("akses segar", preferences.getString("token", null) + " " + preferences.getString("refreshToken", null))
    }

    @Test
    fun wrongPinsCountDownAndTheFifthLocksTheGateAcrossARestart() {
        app.restartWithPin()
        // Four wrong PINs count the remaining attempts down from 4 to 1; the fifth one locks the
        // gate.
        for (left in 4 downTo 1) {
            app.type("PIN", "000000")
            app.click("Buka")
            app.waitForText("Sisa percobaan: $left.")
            // The gate empties its field once the attempt is over.
            app.waitUntil(10_000) { app.onNodeWithText("PIN").fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty() }
        }
        app.type("PIN", "000000")
        app.click("Buka")
        app.waitForText("Coba lagi dalam 1 menit.")
        // The lock end is persisted as a timestamp in the future.
        assertTrue(preferences.getLong("pinLockedUntil", 0L) > System.currentTimeMillis())
        // Recreating the activity must keep the lock: even the right PIN is refused and no refresh
        // request is made.
        app.activityRule.scenario.recreate()
        app.type("PIN", "123456")
        app.click("Buka")
        app.waitForText("Coba lagi sebentar.")
        assertTrue(service.sent("POST /auth/mobile/session/refresh").isEmpty())
    }

    @Test
    fun theRightPinRefreshesTheSession() {
        service.on("POST /auth/mobile/session/refresh", """{"data":{"accessToken":"akses-baru","refreshToken":"baru"}}""")
        app.restartWithPin()
        app.type("PIN", "123456")
        app.click("Buka")
        app.waitForText("Beranda")
        // The refresh sends the stored token "lama" and stores the rotated pair from the reply.
        assertEquals("lama", service.sent("POST /auth/mobile/session/refresh").single().getString("refreshToken"))
        assertEquals("akses-baru baru", preferences.getString("token", null) + " " + preferences.getString("refreshToken", null))
    }

    @Test
    fun anExpiredRefreshTokenClearsThePin() {
        // A 401 from refresh sends the user back to login and wipes the stored PIN and tokens.
        service.on("POST /auth/mobile/session/refresh", """{"message":"Sesi sudah kedaluwarsa."}""", 401)
        app.restartWithPin()
        app.type("PIN", "123456")
        app.click("Buka")
        app.waitForText("Masuk ke akun")
        storedPinGone()
    }

    @Test
    fun leavingFromTheGateRevokesTheRefreshToken() {
        service.on("POST /auth/mobile/session/revoke", """{"message":"ok"}""")
        app.restartWithPin()
        app.click("Keluar dari perangkat")
        app.waitForText("Masuk ke akun")
        assertEquals("lama", service.sent("POST /auth/mobile/session/revoke").single().getString("refreshToken"))
        storedPinGone()
    }

    @Test
    fun logoutFromAkunEndsTheSession() {
        service.on("GET /user/profile", """{"data":{"username":"budi","email":"budi@contoh.id","phone":"0812","phoneVerified":true,"balance":15000,"level":"Member"}}""")
        service.on("POST /auth/mobile/session/revoke", """{"message":"ok"}""")
        app.signIn(service)
        app.click("Akun")
        app.waitForText("0812 · terverifikasi")
        app.waitForText("Saldo Rp15.000")
        app.click("Keluar")
        app.waitForText("Masuk ke akun")
        // The revoked token is "segar", the one stored by PIN setup during signIn, not the
        // original login token.
        assertEquals("segar", service.sent("POST /auth/mobile/session/revoke").single().getString("refreshToken"))
        storedPinGone()
    }

    @Test
    fun aJsonUnauthorizedReplyClosesTheGate() {
        // A 401 with a JSON body on an authenticated call must close the gate and remove the
        // access token.
        service.on("GET /deposit/methods", """{"message":"Token invalid"}""", 401)
        app.signIn(service)
        app.click("Deposit")
        app.waitForText("Masukkan PIN aplikasi")
        assertNull(preferences.getString("token", null))
    }
}
