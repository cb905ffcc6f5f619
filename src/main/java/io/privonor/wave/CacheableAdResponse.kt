/*
 * Wraps an SSP response with its placement, request id and arrival time so that cached ads can be
 * aged; advancedBidding turns a missing bidder setting into UNSUPPORTED.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse

class CacheableAdResponse(
    val placementId: String,
    val requestId: String,
    val requestAdResponse: RequestAdResponse,
    val responseTime: Long
) {
    /** The bid's ttl is in seconds; a bid without one keeps. */
    fun isExpired(): Boolean {
        val ttl = requestAdResponse.bid_response.ttl ?: return false
        // With ttl 30 and responseTime 1000 ms, the ad expires only after 31000 ms; at exactly
        // 31000 it still counts as fresh.
        return System.currentTimeMillis() > responseTime + ttl * 1000L
    }
}

fun RequestAdResponse.advancedBidding() = bid_response.bidder.advanced_bidding ?: AdvancedBidding.UNSUPPORTED
