/*
 * Runs RegisterActivity against BackendStub, a local HTTP server, to cover the currency load, a
 * refused sign-up and a full sign-up followed by login. Each test points backend.url at a fresh
 * stub before it runs and clears it after. Replies arrive on Volley's worker threads and are
 * delivered through the main looper, which waitFor drives. The accepted case decrypts, with the
 * private key, what the activity encrypted with GlobalVariable.pubKey, to check the values it
 * hands MainActivity and the ones it saves.
 */
package com.midazo.kimsa

import android.os.Looper.getMainLooper
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import com.appsflyer.AppsFlyerLib
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Duration
import javax.crypto.Cipher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.BackendStub

// the private half of GlobalVariable.pubKey, as the backend holds it
private const val PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCqrXKqBdOrKu3xpAX31AN5MwIf7YlfO54pie6GwQwvNgmGB2U/X9VTAAngtUwIJYjN2KfGGLXNUAivC2EzDJ/EbUp0voKJ6JMmM+CdfA6vDeljvVOdCTEeDvReOH4sz0a/vJUzJTN9TdVmW1GoY7VPP40c0uMXnm48kUhVQeSVzfcrHAfUqpmxaIr76lAID/JBnTzNtKCPQPfUoah+dtYuT9CdvOvaB28QhtuqY0Nil64uHF36YZrDauLpPYyD9ZeWh09uSKVP+46ywAkdfWWiB6VoSRANJ1j3mPuQ0wfTSbj72CWSR0TUl1DQQb5Kv7OheLJUOPZ4uDsfNIXP2tYrYtBLTGEKgsZFAFG+O6ip3QYGAeLeasSdIjf60S4HPswjlQHLX88hAqP/2BiBKDcHFf+LRJ/h47m/IEVCWIhPDoqOIsSUbDzrJ7fzr0u1rd9OyDbGa96bb4tj8HNl8DCnkX+jqqmoIZ2sWVzYqMUbCgyQ6unr4v6mjEuOPlxs43lzbJvD0Vj1VD924xzqyFrGp3qsOhDubafBjSw8tHuJZBUArqU+aMBEroKXxo7khP+eEIPL4TgN62DchdJOMOn7eA61gLWrPAlnbEAoCISjQwnOJX+I2acMzg1G+OBJcy4RhOE6annysP4jlVB4fQE5YDd+NRSyxhacsFxryPRuVOHcd1DUgbK/jPANpTXutuQVIn/yAgYzm9ESewsCGVf/nMLaTb7uD53lvY7T841ghvEvBqqEMGVmqzhX1AmftYF/AK+uFRWKT26HCK2e2fNzA6cA8TuzuiSWCSRCKMzQgXd5MVfuwJhrFGdiob7/7JLvZ+TccTOMUEjPqcRM9/t1Zdmr49jrHkkocI0ZwmRLbBGMM+Gvs37hqFfETi+vHEiLfIIXq5N4DZPYS7ZFLc8ITt/tl8sosN1vf7e86qFVxGDgzP7z9jt1+CW+3X0h4QUdlYVcjLdcHprhRPbJ9slsh28O5kq8iKmsCp7NrPjDGj8QcrGJVpitP5sSPhUQVx5XFq/349n4IPcQj98NHdQW+hYKjYUB/oYV0uaHSLkyxPJAyRui4xt38EMFVeaq78+1UreQGVrlLHvx/+x2ji05sH5b43sUz36NKKGLwuP3iF/V9UlhkRlvdtpoXH5WT0mWWkTnTmbDCJzd4Fo63MtN3Nm12xvyjhzs2thSdfUbUMyBEhjE3U0ffG4/R7IcFKfnDSSMKjSYdAnoY6lwGzch/JLullxFRA9/R19TIpTlYU4KuG+jGj7BKIJLp/0Ptl8rWGrFLrLMxFCyWTGav0w+5H8oEefAtlExAR2yx27ywZhKnuuYLdJDc+UH/Sv6pKEY2/ETz70DS28kQ3OGaKqS1s/HqEh75TtLqDT+DMt7+KvO/tuu9d2yWtMUERHRieuXzGlVaWdDEwtuqb+JeJMKNlOrggAi0LV1sn+QkWLuhOEf5vdqe8IsU0TC8xlh224hQesSJ4TqOAQh9o+o5Lq1dU0SQUGEcgj5uB/JQHGMUbFBH/HqPzR79riKnZODWybFTXcrGZG915FG6lrniGo0tAaLeVjDV/U7l+ZO"

/**
 * Reverses the activity's RSA encryption by decoding the PKCS#8 private key, then the standard
 * Base64 cipher text, and decrypting with PKCS#1 v1.5 padding. The input must use the standard
 * Base64 alphabet. With a 2048-bit key, one block holds at most 245 bytes of plain text.
 */
fun decrypt(base64: String): String {
    val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, 0)))
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, privateKey) }
    return String(cipher.doFinal(Base64.decode(base64, 0)))
}

@RunWith(RobolectricTestRunner::class)
class BackendTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own server on a free port
     * and an empty account list.
     */
    private val backend = BackendStub("7", "THB")

    @Before
    fun pointAtBackend() {
        // Set before any activity starts, so its first requests already go to this stub.
        System.setProperty("backend.url", backend.url)
    }

    @After
    fun stopBackend() {
        backend.stop()
        // Cleared so that tests in other classes fall back to the default address.
        System.clearProperty("backend.url")
    }

    // runs what the backend's replies post to the main looper until done, for ten seconds at most
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Volley posts replies to the main looper, which Robolectric runs only when idled, so
            // each pass lets pending replies reach the activity.
            shadowOf(getMainLooper()).idle()
        }
        // Fails the test if the condition is still false after ten seconds, instead of returning
        // quietly.
        assertTrue(done())
    }

    /**
     * The code the activity expects is the text shown on its btnshowcode button.
     */
    private fun RegisterActivity.captcha() = findViewById<Button>(R.id.btnshowcode).text.toString()

    @Test
    fun currencyLoadsFourSecondsLaterWhenFirstCallFindsNoBackend() {
        // ServerSocket(0) binds a free port and closes it at once, leaving an address with nothing
        // listening, so the first currency call fails.
        System.setProperty("backend.url", "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        val activity = openRegister()
        // Switched back only after the activity has started, so only the later retry can reach the
        // stub.
        System.setProperty("backend.url", backend.url)
        // The failed call logs under tag 88888, and until the retry curId stays 0.
        waitFor { ShadowLog.getLogsForTag("88888").isNotEmpty() }
        assertEquals("0", activity.curId)
        // Advances the main looper's clock by four seconds to fire the retry the activity
        // scheduled; its reply then sets curId to the stub's 7.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitFor { activity.curId == "7" }
    }

    @Test
    fun refusedFormShowsWarningAndNewCaptcha() {
        val activity = openRegister()
        // Waits for curId to take the stub's currency id before sending the form.
        waitFor { activity.curId == "7" }
        val code = activity.captcha()
        // The dot in the name passes the screen's own checks but fails the stub's alphanumeric
        // rule, so the stub answers code 0 with msg -1, shown as the special-symbols warning.
        activity.fill("anna.01", "password1", "password1", "12345", code, true)
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(activity.getString(R.string.Warnning) to activity.getString(R.string.User_names_containing_special_symbols), shownDialog())
        // A refused sign-up makes the activity draw a new captcha.
        assertNotEquals(code, activity.captcha())
    }

    @Test
    fun acceptedFormSignsUpLogsInAndOpensMain() {
        // Debug logging makes AppsFlyer write its refusal to logcat, where ShadowLog collects it
        // for the last assert.
        AppsFlyerLib.getInstance().setDebugLog(true)
        val activity = openRegister()
        waitFor { activity.curId == "7" }
        activity.findViewById<EditText>(R.id.txtEmail).setText("anna@mail.example")
        activity.fill("anna01", "password1", "password1", "12345", activity.captcha(), true)
        // MainActivity starts only after sign-up and then login have both been answered.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // httpUri and newtab are the extras openRegister passed in, handed on unchanged.
        assertEquals(listOf("https://site.example/", "1"), listOf(main.getStringExtra("httpUri"), main.getStringExtra("newtab")))
        // keys uses a URL-friendly alphabet, and this maps it back before Base64 decoding; for
        // example, "ab.c_-" becomes "ab+c/=".
        val keys = main.getStringExtra("keys")!!.replace(".", "+").replace("_", "/").replace("-", "=")
        val gv = GlobalVariable()
        // The session id is a fresh random UUID from the stub, so it is read from the intent
        // rather than predicted.
        val sessid = main.getStringExtra("sessid")
        // The fields are gweb_id, username, password, the pubIP extra, fromWhere and the session
        // id, joined by ** and ending in 1.
        assertEquals("${gv.gweb_id}**anna01**password1**203.0.113.7**${gv.fromWhere}**$sessid**1", decrypt(keys))
        // The id is 1 because this is the stub's first account, numbered as the account count plus
        // one.
        assertEquals("1", main.getStringExtra("userid"))
        // getPreferences(0) is the activity's own private store, not the MyPreference file.
        val saved = activity.getPreferences(0)
        // the password is kept only encrypted with the backend's key
        assertEquals(listOf("anna01", "password1"), listOf(saved.getString("username", null), decrypt(saved.getString("password", null)!!)))
        // with no dev key, which the rest of the app sets, AppsFlyer answers the registration event with this line
        assertTrue(ShadowLog.getLogs().any { "cannot send any event without providing DevKey" in it.msg })
    }
}
