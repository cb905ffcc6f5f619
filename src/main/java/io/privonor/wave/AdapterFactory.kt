/*
 * Turns a fetched ad into a cached, showable creative and shows it full screen. AdapterFactory
 * hands back one shared WebAdapter. load checks the ad's adm and caches it in MetadataRepository.
 * show later takes the ad back by placement id and type, marks it shown for billing and starts
 * AdActivity, which renders the adm as HTML in a WebView.
 */
package io.privonor.wave

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.domain.PrivonorResults

/** No bidder SDK is bundled, so the web adapter serves every bidder. */
class AdapterFactory(metadataRepository: MetadataRepository, notifyRepository: NotifyRepository) {
    private val webAdapter = WebAdapter(metadataRepository, notifyRepository)

    fun getAdapter(advancedBidding: AdvancedBidding) = webAdapter
}

/** Caches ads and shows their creative (the bid's adm) in AdActivity. */
class WebAdapter(private val metadataRepository: MetadataRepository, private val notifyRepository: NotifyRepository) {
    fun load(ad: CacheableAdResponse, callback: AdapterLoadCallback) {
        // An ad with a null or empty adm fails and never reaches the cache.
        if (!isReady(ad)) return callback(ad.placementId, PrivonorResults.Fail(ad, PrivonorException("The ad has no creative")))
        // Caching replaces any earlier ad for the same placement id and type.
        metadataRepository.cacheAd(ad)
        callback(ad.placementId, PrivonorResults.Success(ad))
    }

    fun isReady(ad: CacheableAdResponse) = !ad.requestAdResponse.bid_response.adm.isNullOrEmpty()

    fun show(context: Context, placementId: String, type: PlacementType) {
        val ad = metadataRepository.getCachedAd(placementId, type)
            ?: return notifyRepository.notifyError(PrivonorException("Ad is not available"), type, placementId) {}
        // Marking it shown also queues the ad for BillingRepository.
        metadataRepository.markShown(ad)
        val intent = Intent(context, AdActivity::class.java).putExtra(AdActivity.CREATIVE, ad.requestAdResponse.bid_response.adm)
        // Android needs FLAG_ACTIVITY_NEW_TASK when an Activity is started from a context that is
        // not itself an Activity, such as the Application.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

class AdActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A missing extra renders an empty page rather than failing.
        webView.loadDataWithBaseURL(null, intent.getStringExtra(CREATIVE).orEmpty(), "text/html", "UTF-8", null)
        setContentView(webView)
    }

    companion object {
        const val CREATIVE = "io.privonor.wave.CREATIVE"
    }
}
