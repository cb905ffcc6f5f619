/*
 * Routes show errors to the rewarded or interstitial show listener on the main thread through
 * ResultDispatcher. It remembers the last error per placement type and id so that retry can
 * deliver it again.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import java.util.concurrent.ConcurrentHashMap

/** Holds the show listeners and tells them of errors on the main thread. */
class NotifyRepository {
    @Volatile
    var rewardedShowListener: PrivonorRewardedAdShowListener? = null

    @Volatile
    var interstitialShowListener: PrivonorAdShowListener? = null

    private val lastErrors = ConcurrentHashMap<Pair<PlacementType, String>, PrivonorException>()

    fun notifyError(throwable: PrivonorException, placementType: PlacementType, placementId: String, onRetry: () -> Unit) {
        // A later error for the same type and id replaces the stored one.
        lastErrors[placementType to placementId] = throwable
        deliver(throwable, placementType)
    }

    /** Tells the placement's last error again. */
    fun retry(type: PlacementType, placementId: String) {
        lastErrors[type to placementId]?.let { deliver(it, type) }
    }

    private fun deliver(error: PrivonorException, type: PlacementType) = ResultDispatcher(error).dispatch {
        // The listener is read when the posted block runs, not when the error arrives; a BANNER
        // error is stored but reaches no listener.
        when (type) {
            PlacementType.VIDEO_REWARDED -> rewardedShowListener
            PlacementType.VIDEO_INTERSTITIAL -> interstitialShowListener
            PlacementType.BANNER -> null
        }?.onError(it)
    }
}
