/*
 * Reports whether the device has an active network that is connected or connecting, asking
 * ConnectivityManager afresh on every read of isOnline.
 */
package com.renrevia.hairstyles

import android.content.Context
import android.net.ConnectivityManager

class ConnectionDetector(private val mContext: Context?) {

    // check network connection
    val isOnline: Boolean
        get() {
            val cm = mContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = cm.activeNetworkInfo
            return netInfo != null && netInfo.isConnectedOrConnecting
        }
}
