/*
 * A Volley POST that sends no form fields and hands the reply text to the listener.
 */
package com.midazo.kimsa

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

open class CurrencyPostRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    StringRequest(Method.POST, url, listener, errorListener)
