/*
 * Reports whether the active network is connected; with no active network, null == true gives
 * false.
 */
package com.midazo.kimsa

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector {

    fun isConnected(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivity.activeNetworkInfo?.isConnected == true
    }
}
