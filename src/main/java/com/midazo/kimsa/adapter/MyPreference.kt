/*
 * Reads the app's private MyPreference store, the same file and key RegisterActivityTest writes to
 * choose the screen's language.
 */
package com.midazo.kimsa.adapter

import android.content.Context

class MyPreference(context: Context) {

    val preference = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    // the language code that the user chose, "en" until one is saved
    val loginCount: String?
        get() = preference.getString("loginCount", "en")
}
