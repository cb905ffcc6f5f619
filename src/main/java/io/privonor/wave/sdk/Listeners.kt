/*
 * The callbacks the SDK offers apps: load completion, show errors and expiry, consent form
 * progress, and load observers; PrivonorRewardedAdShowListener only marks a show listener as
 * rewarded.
 */
package io.privonor.wave.sdk

import io.privonor.wave.PrivonorException
import io.privonor.wave.domain.PrivonorResults

interface PrivonorAdListener {
    fun onComplete(placementId: String)
    fun onError(error: PrivonorException)
}

interface PrivonorAdShowListener {
    fun onError(error: PrivonorException)
    fun onAdExpired()
}

interface PrivonorRewardedAdShowListener : PrivonorAdShowListener

interface PrivonorCMPListener {
    fun onPresented()
    fun onFinished()
}

interface PrivonorLoadAdObserver {
    fun onComplete(result: PrivonorResults<String?>)
}

interface PrivonorAdObserver {
    fun onAdLoaded(placementId: String?)
    fun onAdFailed(error: PrivonorException)
}
