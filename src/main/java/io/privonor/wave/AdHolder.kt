/*
 * Per-placement load state: the placement's id and type, a concurrent set of listeners that can
 * grow while another thread walks it, and an atomic loading flag.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.sdk.PrivonorAdListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class AdHolder(val placementId: String, val placementType: PlacementType) {
    val adListeners: MutableSet<PrivonorAdListener> = ConcurrentHashMap.newKeySet()
    val isLoading = AtomicBoolean(false)
}
