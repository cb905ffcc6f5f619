/*
 * Finds the Activity behind a Context by unwrapping ContextWrapper layers, and checks for a
 * connected network.
 */
package io.privonor.wave

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager

fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext?.findActivity()
    else -> null
}

object ConnectivityChecker {
    /**
     * No active network gives false rather than throwing.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
