/*
 * Bridges an adapter's load report to AdManager and to app observers. LoadAdCallback swaps the
 * cached ad in the result for the placement id it was given, then passes that to
 * AdManager.dispatchLoadResult with its observer. ObserverAdapter turns such a placement-id result
 * into onAdLoaded or onAdFailed calls.
 */
package io.privonor.wave

import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdObserver
import io.privonor.wave.sdk.PrivonorLoadAdObserver

/** How an adapter reports a load: the placement id, and the cached ad or the failure. */
typealias AdapterLoadCallback = (placementId: String, result: PrivonorResults<CacheableAdResponse?>) -> Unit

class LoadAdCallback(private val adManager: AdManager, private val adObserver: PrivonorLoadAdObserver) : AdapterLoadCallback {
    override fun invoke(placementId: String, result: PrivonorResults<CacheableAdResponse?>) = adManager.dispatchLoadResult(
        when (result) {
            is PrivonorResults.Success -> PrivonorResults.Success(placementId)
            is PrivonorResults.Fail -> PrivonorResults.Fail(placementId, result.exception)
        },
        adObserver
    )
}

class ObserverAdapter(private val adObserver: PrivonorAdObserver?) : PrivonorLoadAdObserver {
    override fun onComplete(result: PrivonorResults<String?>) {
        // With a null observer the result is dropped; a Success may still carry a null id.
        when (result) {
            is PrivonorResults.Success -> adObserver?.onAdLoaded(result.result)
            is PrivonorResults.Fail -> adObserver?.onAdFailed(result.exception)
        }
    }
}
