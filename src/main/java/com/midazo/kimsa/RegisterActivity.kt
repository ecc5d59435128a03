/*
 * Drives the sign-up screen. It fetches a currency id, shows a four-digit code the user must
 * retype, checks the form locally and posts it to the backend. When the backend accepts the
 * sign-up, it logs in at once with the same credentials. A successful login records an analytics
 * event, stores the account name and an RSA-encrypted password, RSA-encrypts a "**"-joined session
 * string and passes it to MainActivity. All requests share one lazily created Volley queue, and
 * the shared curId and rndCode fields carry state between the currency load, the code generation
 * and the validation.
 */
package com.midazo.kimsa

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.appsflyer.AppsFlyerLib
import com.google.gson.Gson
import com.midazo.kimsa.adapter.MyPreference
import com.midazo.kimsa.adapter.UserModel
import com.midazo.kimsa.adapter.WrapperLanguage
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random
import javax.crypto.Cipher
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    /**
     * Created in attachBaseContext, which runs before onCreate, so it is set before any other
     * member reads it.
     */
    lateinit var myPreference: MyPreference
    /**
     * Click counter for the register button; the handler resets it to 0 after each accepted click,
     * so only the click that brings it to 1 submits.
     */
    var countClick = 0
    val CRYPTO_METHOD = "RSA"
    val CRYPTO_BITS = 2048
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"
    /**
     * Language code used for every message lookup; attachBaseContext sets it from the stored
     * preference, mapping "in" to "id".
     */
    var langs:String=""
    /**
     * Four-digit code from generateCaptcha that registerValidate compares with the typed
     * verification code; it is replaced after every submission and every message dialog.
     */
    var rndCode=""
    /**
     * Currency id from loadCurrency; "0" means it is not loaded yet and triggers the delayed retry
     * in onCreate.
     */
    var curId = "0"
    /**
     * httpUri, newtab and pubIP come from the launching intent in onCreate. httpUri and newtab are
     * forwarded to MainActivity, and pubIP goes into the encrypted session string.
     */
    var httpUri:String = ""
    var newtab:String= ""
    var pubIP:String= ""
    /**
     * Lazy, so the queue is built only on first use; onDestroy checks
     * requestQueueLazy.isInitialized() so it never creates a queue just to stop it.
     */
    private val requestQueueLazy = lazy { Volley.newRequestQueue(this) }
    private val requestQueue by requestQueueLazy
    /**
     * Reads the stored language before the activity's resources exist and wraps the base context,
     * so layouts are inflated in that language. The non-null assertions on newBase and lang throw
     * if either is null.
     */
    override fun attachBaseContext(newBase: Context?) {
        myPreference = MyPreference(newBase!!)
        val lang = myPreference.loginCount
        // The stored value "in" becomes "id" for langs only; WrapperLanguage.wrap below still
        // receives the raw stored value.
        if(lang == "in"){
            langs = "id"
        }else{
            langs = lang.toString()
        }
        super.attachBaseContext(WrapperLanguage.wrap(newBase, lang!!))
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatchers so no further queued requests are processed once the
        // activity is gone.
        if (requestQueueLazy.isInitialized()) requestQueue.stop()
    }
    override fun finish() {
        super.finish()
        // Plays the backward slide whenever the activity finishes, the same transition the back
        // button uses.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
    /**
     * Hides the keyboard only if some view has focus, then sets the soft-input mode so it stays
     * hidden when focus moves.
     */
    private fun AppCompatActivity.hideKeyboard() {
        currentFocus?.let { v ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    //af
    private fun backFromRegisterAppsFlyer(){
        // Local time in the pattern yyyy/MM/dd HH:mm:ss, sent as af_date_a with the
        // back-navigation event.
        val endTime = Calendar.getInstance().time
        val date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(endTime)

        val eventValue: MutableMap<String, Any> = HashMap()
        eventValue["af_success"] = "Back from Register"
        eventValue["af_date_a"] = date
        AppsFlyerLib.getInstance().logEvent(applicationContext, "af_back_from_register", eventValue)

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()
        setContentView(R.layout.activity_register)

        // Loads the currency id at once if online; otherwise the 4-second check at the end of
        // onCreate tries again.
        val connectionDetector = ConnectionDetector()
        if (connectionDetector.isConnected(this)){
            loadCurrency()
        }
        // Tapping the form background re-enters full screen and dismisses the keyboard.
        findViewById<LinearLayout>(R.id.lnRegisterForm).setOnClickListener {
            setFullScreen()
            hideKeyboard()
        }
        // Back logs the analytics event and then starts LoginActivity instead of finishing this
        // one.
        findViewById<Button>(R.id.btnBack).setOnClickListener {
            backFromRegisterAppsFlyer()
            var n = Intent(this, LoginActivity::class.java)
            startActivity(n)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    // generate Random Captcha
        generateCaptcha()
        // get Intent
        val i = getIntent()
        // getStringExtra returns null for a missing extra, and toString() on null yields the text
        // "null", so these fields are never null.
        pubIP = i.getStringExtra("pubIP").toString()
        httpUri = i.getStringExtra("httpUri").toString()
        newtab = i.getStringExtra("newtab").toString()
    // The progress bar is shown on every click and hidden 2 seconds later, whatever the request's
    // outcome.
    findViewById<View>(R.id.btnRegisterProgress).setOnClickListener {
        val pro = findViewById<ProgressBar>(R.id.proRegister)
        pro.visibility = View.VISIBLE
            countClick++
            if (countClick==1){
                val accName = findViewById<EditText>(R.id.txtaccname).text.toString()
                val pwd = findViewById<EditText>(R.id.txtpwd).text.toString()
                val conpwd = findViewById<EditText>(R.id.txtconpwd).text.toString()
                val conCode = findViewById<EditText>(R.id.txtConCode).text.toString()
                val bankAcc = findViewById<EditText>(R.id.txtBankAcc).text.toString()
                val email = findViewById<EditText>(R.id.txtEmail).text.toString()
                // The form is sent only when every local check passes. The code is regenerated
                // right after sending, so a rejected request needs the new code.
                if(registerValidate(accName, pwd, conpwd, conCode, rndCode,curId,bankAcc,email) == true) {
                    registerRequest(this, accName, pwd,curId,conCode,bankAcc, email)
                    generateCaptcha()
                }
                countClick=0
            }else{
                Handler().postDelayed({
                    countClick = 0
                },2000)
            }
            Handler().postDelayed({
                val pro = findViewById<ProgressBar>(R.id.proRegister)
                pro.visibility = View.GONE},2000)
    }
        // Single retry after 4 seconds: if curId is still "0" and the device is online, the
        // currency is requested again, and there is no further retry.
        Handler().postDelayed({
                              if (curId =="0"){
                                if (connectionDetector.isConnected(this)){
                                    loadCurrency()
                                }
                              }
        },4000)
    }
    //af
    fun loginAppsFlyer(currency:String, desription:String){
        // Same event fields as the back event plus currency and description; loginRequest calls it
        // after a successful login.
        val endTime = Calendar.getInstance().time
        val date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(endTime)

        val eventValue: MutableMap<String, Any> = HashMap()
        eventValue["af_success"] = "Register Success"
        eventValue["af_date_a"] = date
        eventValue["af_currency"] = currency
        eventValue["af_description"] = desription
        AppsFlyerLib.getInstance().logEvent(applicationContext, "af_complete_registration", eventValue)

    }

    /**
     * Sends the sign-up form through SignupPostRequest. On code "1" it logs in with the same
     * account name and password; any other reply's "msg" value goes to showMessageRegister, which
     * maps it to a localized warning. Network errors are only logged.
     */
    private fun registerRequest(context: Context, accName:String, pwd:String, curId:String, captcha:String, bankacc:String,email:String){
        var url = "${GlobalVariable().backendUrl}?page=signup_submitter"

        var postReq: StringRequest =

            object : SignupPostRequest(url, this,accName, pwd, curId, captcha, bankacc, email,
                Response.Listener { response ->
                    response?.let {
                        // getString throws JSONException if "code" or "msg" is missing.
                        val jsonResponse = JSONObject(response)
                        val scodes = jsonResponse.getString("code")
                        val Msgs = jsonResponse.getString("msg")

                        if (scodes == "1") {
                            loginRequest(this,accName,pwd)
                        }else {
                            showMessageRegister(Msgs)
                        }

                    }
                },
                Response.ErrorListener { error ->
                    Log.d("888",error.message.toString())
                }){
            }
        requestQueue.add(postReq)
    }

    /**
     * Posts the credentials through LoginPostRequest and parses the reply with Gson into
     * UserEntity.MineUserInfo. On code "1" it builds the session string and opens MainActivity;
     * other codes go to showMessageLogin.
     */
    fun loginRequest(context: Context,username: String, password:String){
        var url = "${GlobalVariable().backendUrl}?page=login_submitter"

        var postReq: StringRequest =

            object : LoginPostRequest(url, this,username, password,
                Response.Listener { response ->
                    response?.let {
                        val userData  = Gson().fromJson(
                            response,
                            UserEntity.MineUserInfo::class.java
                        )
                        val code = userData.code
                        val msg = userData.msg
                        // If encryption or starting MainActivity throws, the catch below only logs
                        // it, and the user stays on this screen.
                        if (code == "1") {
                            val gv = GlobalVariable()
                            val gweb_id = gv.gweb_id
                            val userid = userData.data.user_id
                            val UserAcc = userData.data.useracc
                            val pwd = userData.data.password
                            val webid = gv.fromWhere
                            val sessid = userData.data.session_id
                            val currency = userData.data.currency_name

                            //af
                            loginAppsFlyer(currency,"Kimsa Register")
                            //end af
                            // save account
                            savePreferences(UserAcc,password)
                            // Seven fields joined by "**" in this order: gweb_id, account, the
                            // password returned by the server, pubIP, fromWhere, session id and
                            // user id. savePreferences above stores the typed password, not this
                            // one.
                            val concatMSG:String = "$gweb_id**$UserAcc**$pwd**$pubIP**$webid**$sessid**$userid"
                            try {
                                // The Base64 characters +, / and = are replaced by ., _ and -,
                                // while the line breaks from Base64.DEFAULT stay in the string.
                                var keys = encrypt(concatMSG,gv.pubKey)
                                    .replace("+", ".")
                                    .replace("/", "_")
                                    .replace("=", "-")

                                var n = Intent(this, MainActivity::class.java)
                                n.putExtra("userid",userid)
                                n.putExtra("sessid",sessid)
                                n.putExtra("keys",keys)
                                n.putExtra("httpUri",httpUri)
                                n.putExtra("newtab",newtab)
                                startActivity(n)
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                                countClick = 0
                            }catch (e:Exception){
                                Log.d("888key",e.message.toString())
                            }
                        }else {
                                showMessageLogin(msg)
                        }
                    }
                },
                Response.ErrorListener { error ->
                    Log.d("888",error.message.toString())
                }){
            }
        requestQueue.add(postReq)
    }

    /**
     * Checks run in a fixed order. The first failure shows its dialog, focuses the matching field
     * and returns false. Without a connection it fails at once with the no-internet message.
     */
    private fun registerValidate(username:String, password:String, conpwd:String,code:String,showcode:String,currencyid:String,bankacc:String,email:String):Boolean{

        var resource = WrapperLanguage.wrap(this,langs).resources
        // Internet existing
        val connectionDetector = ConnectionDetector()
        return if (connectionDetector.isConnected(this)) {
            // The generic prompt appears only when username, password, confirmation and code are
            // all empty and curId is still "0"; otherwise the field-specific checks follow.
            if (username.isEmpty() && password.isEmpty() && conpwd.isEmpty() && currencyid =="0" && code.isEmpty()){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.Please_input_your_data))
                findViewById<EditText>(R.id.txtaccname).requestFocus()
                false
            }
            else if(username.isEmpty()){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.please_enter_data_username))
                findViewById<EditText>(R.id.txtaccname).requestFocus()
                false
            }
            else if (username.length < 6 ||username.length > 20){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.check_Username))
                findViewById<EditText>(R.id.txtaccname).requestFocus()
                false
            }
            else if(password.isEmpty()){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.please_enter_data_password))
                findViewById<EditText>(R.id.txtpwd).requestFocus()
                false
            }
            else if (password.length < 8 || password.length > 20){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.check_Password))
                findViewById<EditText>(R.id.txtpwd).requestFocus()
                false
            }
            else if(conpwd.isEmpty()){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.please_enter_data_confirm_password))
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                false
            }
            else if(bankacc.isEmpty()){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.Please_input_your_data))
                findViewById<EditText>(R.id.txtBankAcc).requestFocus()
                false
            }
            else if(code.isEmpty()){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.please_enter_data_verify_code_empty))
                findViewById<EditText>(R.id.txtConCode).requestFocus()
                false
            }
            else if (findViewById<CheckBox>(R.id.cb).isChecked == false){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.Agreement))
                false
            }
            else if (password != conpwd && password != ""){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.your_password_not_match))
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                false
            }
            else if (code != showcode){
                alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.your_code_not_match))
                findViewById<EditText>(R.id.txtConCode).requestFocus()
                false
            }
            else {
                true
            }
        }
        else{
            // "1" is the key that showMessageLogin maps to the no-internet dialog.
            showMessageLogin("1")
            false
        }
    }
    //Generate Random Code
    private fun generateCaptcha(){
        // nextInt(9999) yields 0 to 9998, padded to four digits, so 7 becomes "0007". The value is
        // also shown on btnshowcode for the user to copy.
        rndCode = ""
        val rnd = Random()
        val n = rnd.nextInt(9999)
        val fmd = String.format("%04d",n)
        rndCode = fmd
        findViewById<Button>(R.id.btnshowcode).setText(rndCode)
    }
    /**
     * Maps a login status string to a localized title and message, and unknown values fall to the
     * fixed else text. It also regenerates the code, so every message makes the old code invalid.
     */
    fun showMessageLogin(msg:String){
        val resource = WrapperLanguage.wrap(this,langs).resources
        when(msg){
            "1"   -> alertDialog(resource.getString(R.string.No_internet_connection),resource.getString(R.string.Please_turn_on_your_internet))
            "2"   -> alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.Please_input_again))
            "3"   -> alertDialog(resource.getString(R.string.Data_empty),resource.getString(R.string.Please_input_your_data))
            "-1"  -> alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.User_suspended))
            "-2"  -> alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.Username_and_password_not_match))
            "-3"  -> alertDialog(resource.getString(R.string.Incorrect),resource.getString(R.string.Empty_some_data_requirement))
            "-4"  -> alertDialog(resource.getString(R.string.Please_waiting),resource.getString(R.string.Loginmany))
            else  -> alertDialog("Defualt!","Defualt")
        }
        generateCaptcha()
    }
    /**
     * Maps the backend's sign-up "msg" value to a warning; values not listed, such as "-8", reach
     * the else branch. Each call also issues a new code.
     */
    fun showMessageRegister(msg:String){
        val resource = WrapperLanguage.wrap(this,langs).resources
        when(msg){
            "-1"  -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.User_names_containing_special_symbols))
            "-2" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Bank_account_unavailable))
            "-3"  -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Incorrect_information))
            "-4"  -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Username_has_been_used))
            "-5" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Bank_account_number_has_been_used))
            "-6" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Phone_number_has_been_used))
            "-7"  -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Field_referral_cannot_empty))
            "-9"  -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Full_name_has_been_used))
            "-10" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Bank_account_name_has_been_used))
            "-11" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Email_has_been_used))
            "-12" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Invalid_phone_number))
            "-13" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Invalid_verification_code))
            "-20" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Line_can_only_contain_alphanumeric))
            "-30" -> alertDialog(resource.getString(R.string.Warnning),resource.getString(R.string.Invalid_contact_number))
            else  -> alertDialog("Defualt!","Defualt")
        }
        generateCaptcha()
    }
    /**
     * Inflates alert_dialog_internet into an AlertDialog. Both buttons dismiss it, but only
     * btnCancel and a cancel (back press or outside tap) re-enter full screen.
     */
    private fun alertDialog(title: String, msg:String){
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)
        builder.setView(view)
        val dialog = builder.show()
        view.findViewById<TextView>(R.id.tvTitle).text = title
        view.findViewById<TextView>(R.id.tvContent).text = msg
        // The window is sized to 700 by 600 pixels after show(), and its background is made
        // transparent so only the inflated layout is drawn.
        dialog.window!!.setLayout(700, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
            setFullScreen()
        }
        dialog.setOnCancelListener {
            setFullScreen()
        }
    }

    //Load Currency
    private fun loadCurrency() {
        // When code is "1", copies the "currency" field of the first data entry into curId; other
        // codes and errors only log.
        val url = "${GlobalVariable().backendUrl}index.php?page=get_bankacc_submitter"
        val postReq = object : CurrencyPostRequest(url,
            Response.Listener { response ->
                if (response != null){
                    val jsonResponse = JSONObject(response)
                    val codes = jsonResponse.getString("code")
                    val data = jsonResponse.getJSONArray("data")
                    if (codes == "1") {
                        val obj = data.getJSONObject(0)
                            val currency = obj.getString("currency")
                            curId = currency
                        }
                    else{
                        Log.d("88888", "Zero")
                    }
                }else{
                    Log.d("88888", "Data Empty!")
                }

            }, Response.ErrorListener { error ->
                Log.d("88888", error.message.toString())
            }){
        }

        requestQueue.add(postReq)

    }

    /**
     * Linear scan that returns true at the first element whose name equals names; an empty list
     * returns false.
     */
    fun contains(list: java.util.ArrayList<UserModel>, names: String):Boolean{
        var ckBool = false
        for(i in list){
            if(i.name == names){
                ckBool = true
                break
            }
            else{
                ckBool = false
            }
        }
        return ckBool
    }

    /**
     * Encrypts the message's UTF-8 bytes with RSA and PKCS#1 v1.5 padding under a Base64 X.509
     * public key and returns Base64 text. With a 2048-bit key the message can be at most 245
     * bytes, and longer input makes doFinal throw. Because the padding is random, the same message
     * encrypts differently each time.
     */
    fun encrypt (message:String, key:String):String{
        var encrypt = message.toByteArray()
        var publicbytes = key.toPublickey()
        var cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, publicbytes)
        var encryptBytes = cipher.doFinal(encrypt)
        // Base64.DEFAULT inserts line breaks, so a 256-byte block becomes 344 characters plus
        // newlines.
        var encrypted = Base64.encodeToString(encryptBytes, Base64.DEFAULT)
        return encrypted
    }

    /**
     * Decodes the Base64 key text and parses it as an X.509 RSA public key; malformed text makes
     * decode or generatePublic throw.
     */
    private fun String.toPublickey(): PublicKey {
        val publicBytes: ByteArray = Base64.decode(this, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(publicBytes)
        val keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        return keyFactory.generatePublic(keySpec)
    }
    /**
     * Writes to this activity's own preference file from getPreferences, and apply() saves in the
     * background. The password is stored only in RSA-encrypted form.
     */
    fun savePreferences(username: String, password:String){
        val prefs = getPreferences(Context.MODE_PRIVATE).edit()
        prefs.putString("username", username)
        prefs.putString("password", encrypt(password, GlobalVariable().pubKey))
        prefs.apply()
    }

    //set FullScreen
    private fun setFullScreen(){
        // Hides the status and navigation bars in sticky immersive mode, so bars swiped into view
        // hide again; the layout flags keep content laid out as if the bars were absent.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY )
    }

}
