/*
 * Writes Android log lines under one tag, PrivonorWave, which the tests read back.
 */
package io.privonor.wave

import android.util.Log

object Logger {
    fun debug(message: String) = Log.d("PrivonorWave", message)

    fun info(message: String) = Log.i("PrivonorWave", message)

    fun error(message: String, throwable: Throwable? = null) = Log.e("PrivonorWave", message, throwable)
}
