/*
 * Posts username and password as URL-encoded form fields, the body Volley builds from getParams,
 * and passes the reply text to the listener.
 */
package com.midazo.kimsa

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

open class LoginPostRequest(
    url: String, context: Context, val username: String, val password: String,
    listener: Response.Listener<String>, errorListener: Response.ErrorListener
) : StringRequest(Method.POST, url, listener, errorListener) {

    override fun getParams(): Map<String, String> = mapOf("username" to username, "password" to password)
}
