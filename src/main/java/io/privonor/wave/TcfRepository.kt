/*
 * Asks for ad consent in a plain dialog and records the answer as the TCF purpose-consents string
 * that hasConsentDecision checks.
 */
package io.privonor.wave

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.preference.PreferenceManager
import io.privonor.wave.sdk.PrivonorCMPListener

/** Keeps the consent decision under the IAB TCF key in the app's default preferences. */
class TcfRepository(context: Context) {
    /**
     * The default preferences file is named after the package plus _preferences, the file the
     * tests write consent into.
     */
    @Suppress("DEPRECATION")
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Only the key's presence counts, so a declined form is also a decision.
     */
    fun hasConsentDecision() = preferences.contains("IABTCF_PurposeConsents")

    fun showConsentForm(activity: Activity, listener: PrivonorCMPListener, cancelable: Boolean) {
        AlertDialog.Builder(activity)
            .setMessage("May we use your data to personalise ads?")
            .setCancelable(cancelable)
            .setPositiveButton("Accept") { _, _ -> decide("1", listener) }
            .setNegativeButton("Decline") { _, _ -> decide("0", listener) }
            .show()
        // onPresented fires as soon as the dialog is shown, before the user picks a button.
        listener.onPresented()
    }

    /** Stores the choice for each of TCF v2's 11 purposes. */
    private fun decide(consent: String, listener: PrivonorCMPListener) {
        preferences.edit().putString("IABTCF_PurposeConsents", consent.repeat(11)).apply()
        listener.onFinished()
    }
}
