/*
 * Sends the SSP one POST to /billing for each shown, unbilled ad, with the request id and the
 * encrypted billing re-encoded as JSON through the shared Moshi. Only a successful call removes
 * the ad from unbilledAds; after a failure the ad stays, and the next refresh sends it again.
 */
package io.privonor.wave

import io.privonor.wave.api.shared.billing.v1.AuctionBillingEncrypted
import org.json.JSONObject

/** Hands the SSP the encrypted auction billing of each shown ad that it has not yet taken. */
class BillingRepository(private val adRepository: AdRepository, private val metadataRepository: MetadataRepository) {
    fun refresh() {
        val billingAdapter = adRepository.moshi.adapter(AuctionBillingEncrypted::class.java)
        metadataRepository.unbilledAds.values.forEach { ad ->
            try {
                // A null encrypted_billing puts null, which org.json's put treats as removing the
                // key, so the body then carries only request_id.
                val billing = ad.requestAdResponse.bid_response.encrypted_billing?.let { JSONObject(billingAdapter.toJson(it)) }
                adRepository.call("/billing", JSONObject().put("request_id", ad.requestId).put("encrypted_billing", billing).toString())
                metadataRepository.unbilledAds.remove(ad.requestId)
            } catch (e: Exception) {
                Logger.error("Billing of ${ad.requestId} stays for the next refresh", e)
            }
        }
    }
}
