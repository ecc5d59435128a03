/*
 * Drives RegisterActivity through Robolectric without BackendStub, covering the form's local
 * checks, the dialog for each backend reply code, the dialog and back buttons, the keyboard, the
 * language and two helper methods. openRegister, fill and shownDialog are shared with BackendTest.
 * openRegister starts the activity with the extras the login screen passes, fill types a whole
 * form and presses register, and shownDialog reads the title and text of the latest dialog. Each
 * press raises a new dialog, so shownDialog reflects the last one.
 */
package com.midazo.kimsa

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.appsflyer.AppsFlyerLib
import com.midazo.kimsa.adapter.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

// the activity as the login screen starts it
fun openRegister(): RegisterActivity {
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(context, RegisterActivity::class.java)
        .putExtra("pubIP", "203.0.113.7").putExtra("httpUri", "https://site.example/").putExtra("newtab", "1")
    // setup() takes the activity through create and resume and makes it visible, so its views
    // exist when this returns.
    return Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
}

/**
 * Every field is set, empty ones too, so a call fully replaces the previous form before the click
 * runs the activity's register checks.
 */
fun RegisterActivity.fill(name: String, pwd: String, conpwd: String, bank: String, code: String, agree: Boolean) {
    findViewById<EditText>(R.id.txtaccname).setText(name)
    findViewById<EditText>(R.id.txtpwd).setText(pwd)
    findViewById<EditText>(R.id.txtconpwd).setText(conpwd)
    findViewById<EditText>(R.id.txtBankAcc).setText(bank)
    findViewById<EditText>(R.id.txtConCode).setText(code)
    findViewById<CheckBox>(R.id.cb).isChecked = agree
    findViewById<View>(R.id.btnRegisterProgress).performClick()
}

/**
 * Reads the latest dialog Robolectric saw shown, as a title-to-text pair that tests compare whole.
 */
fun shownDialog(): Pair<String, String> {
    val dialog = ShadowDialog.getLatestDialog()
    return dialog.findViewById<TextView>(R.id.tvTitle).text.toString() to
        dialog.findViewById<TextView>(R.id.tvContent).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    @Test
    fun opensFullScreenWithCaptcha() {
        val activity = openRegister()
        // systemUiVisibility is a bit set, and the FULLSCREEN bit must be among those the activity
        // set.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        // The captcha is shown on the button as exactly four digits.
        assertTrue(activity.findViewById<Button>(R.id.btnshowcode).text.matches(Regex("\\d{4}")))
    }

    @Test
    fun opensInSavedLanguage() {
        val preference = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreference", 0)
        // This is the same store and key MyPreference reads; commit() writes before returning, so
        // the next activity already sees the value.
        preference.edit().putString("loginCount", "th").commit()
        assertEquals("th", openRegister().resources.configuration.locales[0].language)
        preference.edit().putString("loginCount", "in").commit()
        // A saved "in" is expected to give langs "id".
        assertEquals("id", openRegister().langs)
    }

    @Test
    fun registerShowsTheDialogOfEachMistake() {
        val activity = openRegister()
        val code = activity.findViewById<Button>(R.id.btnshowcode).text.toString()
        // Fills the form and expects an Incorrect dialog carrying the given message.
        fun check(message: Int, name: String, pwd: String, conpwd: String, bank: String, code: String, agree: Boolean) {
            activity.fill(name, pwd, conpwd, bank, code, agree)
            assertEquals(activity.getString(R.string.Incorrect) to activity.getString(message), shownDialog())
        }
        // Each row adds a field or fixes a mistake from the row before, so the message shows which
        // check stops that form. For example, user1 (5 chars) and a 21-char name both fail
        // check_Username while user12 (6) passes. Likewise pass123 (7) and a 21-char password fail
        // check_Password while password1 (9) passes.
        check(R.string.Please_input_your_data, "", "", "", "", "", false)
        check(R.string.please_enter_data_username, "", "password1", "", "", "", false)
        check(R.string.check_Username, "user1", "password1", "", "", "", false)
        check(R.string.check_Username, "user1234567890123456x", "password1", "", "", "", false)
        check(R.string.please_enter_data_password, "user12", "", "", "", "", false)
        check(R.string.check_Password, "user12", "pass123", "", "", "", false)
        check(R.string.check_Password, "user12", "password1234567890123", "", "", "", false)
        check(R.string.please_enter_data_confirm_password, "user12", "password1", "", "", "", false)
        // An empty bank account falls back to the general Please_input_your_data message.
        check(R.string.Please_input_your_data, "user12", "password1", "password1", "", "", false)
        check(R.string.please_enter_data_verify_code_empty, "user12", "password1", "password1", "123", "", false)
        // Every field is valid here except that the agreement box is unchecked.
        check(R.string.Agreement, "user12", "password1", "password1", "123", code, false)
        check(R.string.your_password_not_match, "user12", "password1", "password2", "123", code, true)
        // Prefixing x to the right code makes a wrong one.
        check(R.string.your_code_not_match, "user12", "password1", "password1", "123", "x$code", true)

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the connectivity check returns false, so a form that passes every
        // local check shows the no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        activity.fill("user12", "password1", "password1", "123", code, true)
        assertEquals(activity.getString(R.string.No_internet_connection) to activity.getString(R.string.Please_turn_on_your_internet), shownDialog())
    }

    @Test
    fun eachBackendCodeShowsItsMessage() {
        val activity = openRegister()
        fun dialog(title: Int, message: Int) = activity.getString(title) to activity.getString(message)
        // Register codes all show the Warnning title; -8 is not in this list and is checked below
        // with the fallback.
        val register = listOf(
            "-1" to R.string.User_names_containing_special_symbols, "-2" to R.string.Bank_account_unavailable,
            "-3" to R.string.Incorrect_information, "-4" to R.string.Username_has_been_used,
            "-5" to R.string.Bank_account_number_has_been_used, "-6" to R.string.Phone_number_has_been_used,
            "-7" to R.string.Field_referral_cannot_empty, "-9" to R.string.Full_name_has_been_used,
            "-10" to R.string.Bank_account_name_has_been_used, "-11" to R.string.Email_has_been_used,
            "-12" to R.string.Invalid_phone_number, "-13" to R.string.Invalid_verification_code,
            "-20" to R.string.Line_can_only_contain_alphanumeric, "-30" to R.string.Invalid_contact_number
        )
        for ((code, message) in register) {
            activity.showMessageRegister(code)
            assertEquals(dialog(R.string.Warnning, message), shownDialog())
        }
        // Login codes, the positive 1 to 3 included, each have their own title and text.
        val login = listOf(
            "1" to dialog(R.string.No_internet_connection, R.string.Please_turn_on_your_internet),
            "2" to dialog(R.string.Incorrect, R.string.Please_input_again),
            "3" to dialog(R.string.Data_empty, R.string.Please_input_your_data),
            "-1" to dialog(R.string.Incorrect, R.string.User_suspended),
            "-2" to dialog(R.string.Incorrect, R.string.Username_and_password_not_match),
            "-3" to dialog(R.string.Incorrect, R.string.Empty_some_data_requirement),
            "-4" to dialog(R.string.Please_waiting, R.string.Loginmany)
        )
        for ((code, shown) in login) {
            activity.showMessageLogin(code)
            assertEquals(shown, shownDialog())
        }
        // Codes with no case fall back to the fixed Defualt texts, the same for both methods.
        activity.showMessageRegister("-8")
        assertEquals("Defualt!" to "Defualt", shownDialog())
        activity.showMessageLogin("0")
        assertEquals("Defualt!" to "Defualt", shownDialog())
    }

    @Test
    fun dialogButtonsDismissIt() {
        val activity = openRegister()
        // Each pass submits an empty form to raise a fresh dialog, then presses one of its
        // buttons.
        for (button in listOf(R.id.btnCloseInternet, R.id.btnCancel)) {
            activity.fill("", "", "", "", "", false)
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(button).performClick()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun backLogsEventAndStartsLogin() {
        AppsFlyerLib.getInstance().setDebugLog(true)
        val activity = openRegister()
        activity.findViewById<View>(R.id.btnBack).performClick()
        // Back starts the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // with no dev key, which the rest of the app sets, AppsFlyer answers each event with this line
        assertTrue(ShadowLog.getLogs().any { "cannot send any event without providing DevKey" in it.msg })
    }

    @Test
    fun tappingTheFormHidesTheKeyboard() {
        val activity = openRegister()
        val field = activity.findViewById<EditText>(R.id.txtaccname)
        field.requestFocus()
        // Makes the activity's currentFocus return the field, as a device would after
        // requestFocus.
        shadowOf(activity).setCurrentFocus(field)
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(field, 0)
        // Tapping the form's layout must hide the keyboard, and the window is also expected to
        // keep it hidden by default.
        activity.findViewById<View>(R.id.lnRegisterForm).performClick()
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, activity.window.attributes.softInputMode)
    }

    @Test
    fun containsFindsNameAndEncryptMatchesPrivateKey() {
        val activity = openRegister()
        val users = arrayListOf(UserModel("anna"), UserModel("bert"))
        // contains matches on UserModel.name.
        assertTrue(activity.contains(users, "bert"))
        assertFalse(activity.contains(users, "carl"))

        // encrypt with the public key must round-trip through decrypt; this text is far below the
        // 245-byte limit of one RSA block.
        assertEquals("hello**world", decrypt(activity.encrypt("hello**world", GlobalVariable().pubKey)))
    }
}
