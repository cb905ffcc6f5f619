/*
 * Loads, checks, shows and expires ads for placements, and keeps at most one load running per
 * placement id. A call to loadAd registers listeners on a shared per-placement holder and runs
 * loadAdInternal on the executor. That method reuses a cached ad or requests one from the ad
 * repository, checks the response, and hands it to the adapter chosen by its bidding type. Every
 * outcome goes through dispatchLoadResult to an observer, which removes the holder and notifies
 * its listeners. When isAdReady finds an ad that expired and was not shown, expireAd tells the
 * show listener and may start a limited automatic reload.
 */
package io.privonor.wave

import android.content.Context
import io.privonor.wave.api.shared.advanced_bidding.v1.AdvancedBidding
import io.privonor.wave.api.shared.bidding.v1.BidderInfo
import io.privonor.wave.api.shared.billing.v1.AuctionBillingEncrypted
import io.privonor.wave.api.shared.placement.v1.Placement
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.shared.reward.v1.Reward
import io.privonor.wave.api.ssp.service.v1.BidResponse
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.api.third_party.iab.openrtb.v2.APIFramework
import io.privonor.wave.domain.PrivonorResults
import io.privonor.wave.sdk.PrivonorAdListener
import io.privonor.wave.sdk.PrivonorAdObserver
import io.privonor.wave.sdk.PrivonorAdShowListener
import io.privonor.wave.sdk.PrivonorCMPListener
import io.privonor.wave.sdk.PrivonorLoadAdObserver
import io.privonor.wave.sdk.PrivonorRewardedAdShowListener
import java.util.concurrent.ConcurrentHashMap
import okio.ByteString

/**
 * Entry point that ties the repositories, adapter factory and executor together; all background
 * work is handed to the executor, and results come back through observer callbacks.
 */
class AdManager(
    val context: Context,
    val executor: TaskExecutor,
    val adRepository: AdRepository,
    val metadataRepository: MetadataRepository,
    val notifyRepository: NotifyRepository,
    val adapterFactory: AdapterFactory,
    val sentryReport: SentryReport,
    val billingRepository: BillingRepository,
    val tcfRepository: TcfRepository
) {

    /**
     * Maps a placement id to the holder for its pending load. A holder is put here in loadAd and
     * removed when its load result is handled.
     */
    private val placementHolders: ConcurrentHashMap<String, AdHolder> by lazy { ConcurrentHashMap<String, AdHolder>() }

    @Throws(PrivonorException::class)
    fun loadAd(placementId: String, placementType: PlacementType, adListener: PrivonorAdListener?) {
        // A blank id is rejected before any holder is created, so nothing is stored for it and
        // only the given listener hears the error.
        if (placementId.isBlank()) {
            val error = PrivonorException("Placement Id is missing")
            sentryReport.report(
                eventType = "MISSING_PLACEMENT_ID",
                throwable = error,
                context = null,
                additionalInfo = mapOf("placement.type" to placementType.name)
            )
            adListener?.onError(error)
            return
        }
        // putIfAbsent makes two racing callers share one holder: the one that loses the race gets
        // the existing holder instead of its own new one.
        val adHolder = placementHolders[placementId]
            ?: AdHolder(placementId, placementType).let { newAdHolder ->
                placementHolders.putIfAbsent(placementId, newAdHolder) ?: newAdHolder
            }
        // The listener is added even when a load is already running, so it still receives the
        // result of that running load.
        if (adListener != null) {
            val isAdded = adHolder.adListeners.add(adListener)
            Logger.debug("PrivonorFullAdHolder#addListenerIfAbsent: added? : $isAdded")
        }

        // Only the caller that flips isLoading from false to true schedules work. For example,
        // three quick calls for "p1" start one load and give three listeners one result.
        if (!adHolder.isLoading.compareAndSet(false, true)) {
            Logger.debug("AdHandler#loadAd: is currently Loading")
            return
        }
        executor.execute(task = {
            loadAdInternal(
                placementId = placementId,
                placementType = placementType
            )
        })
    }

    fun loadMockedAd(
        context: Context,
        mockedMraidPath: String,
        placementId: String,
        adObserver: PrivonorAdObserver?
    ) {
        executor.execute(task = {
            loadMockedAdInternal(
                context,
                mockedMraidPath,
                placementId,
                adObserver
            )
        })
    }

    fun setExternalUserId(userId: String) {
        if (userId.isNotEmpty()) {
            metadataRepository.externalUserIdStore.preferencesStore.put("io.privonor.wave.EXTERNAL_USER_ID", userId)
        }
    }

    /**
     * An ad counts as ready only if it is cached, has not expired, has not been shown, and its
     * adapter reports it ready. In every other case the cached entry is removed.
     */
    fun isAdReady(
        placementId: String,
        type: PlacementType
    ): Boolean {
        val cacheableAdResponse =
            metadataRepository.getCachedAd(placementId, type) ?: return false

        val isExpired = cacheableAdResponse.isExpired()
        val wasShown =
            metadataRepository.wasShown(placementId, cacheableAdResponse.requestId, type)

        if (!isExpired && !wasShown) {
            val adapter = adapterFactory.getAdapter(cacheableAdResponse.requestAdResponse.advancedBidding())
            if (adapter.isReady(cacheableAdResponse)) return true
        }

        metadataRepository.removeCachedAd(placementId, type, cacheableAdResponse.requestId)
        // The expiry notice and reload happen only when the ad expired before it was shown. A
        // shown ad, or an ad the adapter rejects, is dropped without a notice.
        expireAd(cacheableAdResponse, isExpired && !wasShown)
        return false
    }

    /**
     * With no consent decision yet, the consent form is shown first and the ad is shown after it
     * finishes. If the context yields no Activity, neither the form nor the ad is shown.
     */
    fun showAd(
        context: Context,
        placementId: String,
        showAdListener: PrivonorAdShowListener?,
        type: PlacementType
    ) {
        if (!tcfRepository.hasConsentDecision()) {
            context.findActivity()?.also {
                tcfRepository.showConsentForm(it, object : PrivonorCMPListener {
                    override fun onPresented() {}
                    override fun onFinished() {
                        showAdInternal(context, placementId, showAdListener, type)
                    }
                }, false)
            }
        } else {
            showAdInternal(context, placementId, showAdListener, type)
        }
    }


    /**
     * Returns whether a show was started. The show listener is stored on the notify repository
     * before any check, so errors after that point are reported through notifyError rather than
     * directly.
     */
    fun showAdInternal(
        context: Context,
        placementId: String,
        showAdListener: PrivonorAdShowListener?,
        type: PlacementType
    ): Boolean {
        when (type) {
            PlacementType.VIDEO_REWARDED -> {
                // For rewarded placements the listener must be a non-null
                // PrivonorRewardedAdShowListener, otherwise this cast throws.
                notifyRepository.rewardedShowListener = showAdListener as PrivonorRewardedAdShowListener
            }

            PlacementType.VIDEO_INTERSTITIAL -> {
                notifyRepository.interstitialShowListener = showAdListener
            }

            // Banner placements are refused here and no listener is stored for them.
            PlacementType.BANNER -> {
                showAdListener?.onError(PrivonorException("Please call PrivonorWave.showBannerAd method to show banner"))
                return false
            }
        }

        // Without a connection, the error carries a retry action that asks the notify repository
        // to retry this placement.
        if (!ConnectivityChecker.isConnected(context)) {
            notifyRepository.notifyError(
                throwable = PrivonorException("No Internet Connection"),
                placementType = type,
                placementId = placementId,
                onRetry = {
                    notifyRepository.retry(type, placementId)
                }
            )
            return false
        }
        // isAdReady also removes a stale entry and may start a reload, so the not-ready branch
        // still has side effects.
        return if (isAdReady(placementId, type)) {
            val cacheableAdResponse = metadataRepository.getCachedAd(placementId, type)

            // UNSUPPORTED is used only if the cache entry is gone between the readiness check and
            // this read.
            adapterFactory.getAdapter(cacheableAdResponse?.requestAdResponse?.advancedBidding() ?: AdvancedBidding.UNSUPPORTED)
                .show(context, placementId, type)
            true
        } else {
            notifyRepository.notifyError(
                throwable = PrivonorException("Ad is not available"),
                placementType = type,
                placementId = placementId,
                onRetry = {
                    notifyRepository.retry(type, placementId)
                }
            )
            false
        }
    }

    /**
     * Runs on the executor. Every path ends in dispatchLoadResult or in the adapter load callback,
     * and either of these clears the holder's loading flag.
     */
    private fun loadAdInternal(
        placementId: String,
        placementType: PlacementType
    ) {
        val handleAdResult = object : PrivonorLoadAdObserver {
            override fun onComplete(result: PrivonorResults<String?>) {
                when (result) {
                    is PrivonorResults.Success -> {
                        // result.result holds the placement id. The holder is removed before its
                        // listeners are notified, so a loadAd, even from a listener, starts with a
                        // fresh holder and no listeners.
                        placementHolders.remove(result.result)?.also {
                            it.isLoading.set(false)
                            it.adListeners.forEach { listener ->
                                listener.onComplete(it.placementId)
                            }
                        }
                    }

                    is PrivonorResults.Fail -> {
                        Logger.debug("AdHandler#onComplete: ")
                        placementHolders.remove(result.result)?.also {
                            it.isLoading.set(false)
                            it.adListeners.forEach { listener ->
                                listener.onError(result.exception)
                            }
                        }
                    }
                }
            }
        }

        // Billing refresh is queued separately and does not hold up the load.
        refreshBillingAsync()

        // A usable cached ad completes the load at once, with no network request.
        if (isAdReady(placementId = placementId, type = placementType)) {
            return dispatchLoadResult(
                result = PrivonorResults.Success(placementId),
                adObserver = handleAdResult
            )
        }

        try {

            // Any exception from here to the adapter call is caught below and reported as a failed
            // load.
            val sspAdResponse = adRepository.requestAd(placementId, context = null)

            val cacheableAdResponse = CacheableAdResponse(
                placementId = placementId,
                requestId = sspAdResponse.request_id,
                requestAdResponse = sspAdResponse,
                responseTime = System.currentTimeMillis()
            )

            // The server decides the real placement type. For example, a loadAd for VIDEO_REWARDED
            // whose response says BANNER fails with "wrong placementId(...) request for BANNER".
            if (placementType != sspAdResponse.placement.type) {
                val errorMessage =
                    "wrong placementId($placementId) request for ${sspAdResponse.placement.type}"
                val privonorException = PrivonorException(errorMessage)

                sentryReport.reportAdError("INVALID_LOAD_AD_PLACEMENT", privonorException, sspAdResponse)

                return dispatchLoadResult(
                    result = PrivonorResults.Fail(placementId, privonorException),
                    adObserver = handleAdResult
                )
            }

            // Each external bidder needs its own ids. For example, a META response whose meta
            // block is null or has an empty placement_id counts as missing. MINTEGRAL needs both
            // placement_id and unit_id. Other bidders are never checked.
            val isAdvancedParameterMissing = when (sspAdResponse.advancedBidding()) {
                AdvancedBidding.MINTEGRAL -> sspAdResponse.mintegral?.takeIf { it.placement_id.isNotEmpty() && it.unit_id.isNotEmpty() } == null
                AdvancedBidding.VUNGLE -> sspAdResponse.vungle?.takeIf { it.placement_id.isNotEmpty() } == null
                AdvancedBidding.META -> sspAdResponse.meta?.takeIf { it.placement_id.isNotEmpty() } == null
                AdvancedBidding.PANGLE -> sspAdResponse.pangle?.takeIf { it.placement_id.isNotEmpty() } == null
                else -> false
            }

            if (isAdvancedParameterMissing) {
                val errorMessage =
                    "missing advanced bidding parameters for (${sspAdResponse.advancedBidding()})"
                val privonorException = PrivonorException(errorMessage)

                sentryReport.reportAdError("MISSING_ADVANCED_BIDDING_PLACEMENT", privonorException, sspAdResponse)

                return dispatchLoadResult(
                    result = PrivonorResults.Fail(placementId, privonorException),
                    adObserver = handleAdResult
                )
            }

            // The device field builds a new device record from the current device and advertising
            // info just to read its ifa.
            Logger.info(
                "\nReceived ad: \nRequestID = ${sspAdResponse.request_id}, \nPlacementID = ${sspAdResponse.placement.id}, \nSessionID = ${metadataRepository.currentSession().id}, \nUserID = ${
                    metadataRepository.currentUser().id
                }, \nExternalUserID = ${
                    metadataRepository.currentUser().ext?.external_user_id
                }, \nDeviceID = ${
                    metadataRepository.deviceFactory.create(
                        metadataRepository.deviceInfo(),
                        metadataRepository.advertisingInfo()
                    ).ifa
                }, \nAuctionID = ${sspAdResponse.bid_response.id}, \nCampaignID = ${sspAdResponse.bid_response.cid}, \nCreativeID = ${sspAdResponse.bid_response.crid}\n"
            )

            Logger.debug("\nBidder: ${sspAdResponse.bid_response.bidder.name}\n")
            // The cacheable response goes to the adapter for its bidding type. The adapter's
            // outcome reaches handleAdResult through LoadAdCallback.
            adapterFactory.getAdapter(sspAdResponse.advancedBidding()).load(cacheableAdResponse, LoadAdCallback(this, handleAdResult))
        } catch (e: Exception) {
            Logger.error("sspServiceClient ${e.message}", e)
            sentryReport.report(
                eventType = "UNKNOWN_LOAD_AD_ERROR",
                throwable = e,
                context = null,
                additionalInfo = mapOf(
                    "placement.id" to placementId,
                    "placement.type" to placementType.name
                )
            )
            // Failures are wrapped with the original exception as the cause before they go to the
            // listeners.
            return dispatchLoadResult(
                result = PrivonorResults.Fail(
                    placementId,
                    PrivonorException("Error Loading Ad", e)
                ), adObserver = handleAdResult
            )
        }
    }

    /**
     * Loads a raw resource named by mockedMraidPath as MRAID markup and wraps it in a fixed bid
     * response that lives for 3600 seconds.
     */
    private fun loadMockedAdInternal(
        context: Context,
        mockedMraidPath: String,
        placementId: String,
        adObserver: PrivonorAdObserver?
    ) {
        val mraidResourceId =
            context.resources.getIdentifier(mockedMraidPath, "raw", context.packageName)
        // getIdentifier returns 0 for an unknown name, and openRawResource then throws, on the
        // executor thread.
        val stream = context.resources.openRawResource(mraidResourceId)
        val mraid = stream.use {
            val buffer = ByteArray(it.available())
            it.read(buffer)
            String(buffer)
        }

        // This overwrites any stored external user id with a fixed value.
        setExternalUserId("Mraid_externalUserId")
        val bidResponse = BidResponse(
            id = "mockedID",
            adm = mraid,
            api = APIFramework.MRAID_2,
            ttl = 3600,
            bid_id = "bidID",
            imp_id = "imp_id",
            bidder = BidderInfo(AdvancedBidding.PRIVONOR.name, AdvancedBidding.PRIVONOR),
            encrypted_billing = AuctionBillingEncrypted(
                encrypted_price = ByteString.EMPTY,
                integrity_tag = ByteString.EMPTY,
                initialization_vector = ByteString.EMPTY
            )
        )

        val model = RequestAdResponse(
            bidResponse,
            "mockedRequestId",
            Placement(
                id = placementId,
                type = PlacementType.VIDEO_INTERSTITIAL,
                reward = Reward(5.5f, "Points")
            )
        )

        val cacheableAdResponse = CacheableAdResponse(
            placementId = placementId,
            requestId = model.request_id,
            requestAdResponse = model,
            responseTime = System.currentTimeMillis()
        )

        // The mocked ad always goes through the PRIVONOR adapter and always uses an interstitial
        // placement, whatever id is passed.
        adapterFactory.getAdapter(AdvancedBidding.PRIVONOR)
            .load(cacheableAdResponse) { _, privonorResults ->
                val mockedAdLoadListener = ObserverAdapter(adObserver)
                // The adapter's result carries the cacheable response. Only its placement id is
                // passed on, so the observer sees the same result shape as a real load.
                when (privonorResults) {
                    is PrivonorResults.Fail -> dispatchLoadResult(
                        privonorResults.run {
                            PrivonorResults.Fail(result?.placementId, exception)
                        }, mockedAdLoadListener
                    )

                    is PrivonorResults.Success -> dispatchLoadResult(
                        privonorResults.run {
                            PrivonorResults.Success(result?.placementId)
                        }, mockedAdLoadListener
                    )
                }
            }
    }

    /**
     * A null observer drops the result without any effect. Otherwise the result and observer are
     * passed as a pair to ResultDispatcher, whose callback calls onComplete.
     */
    fun dispatchLoadResult(
        result: PrivonorResults<String?>,
        adObserver: PrivonorLoadAdObserver?
    ) {
        if (adObserver == null) return
        ResultDispatcher(result to adObserver).dispatch { (loadResult, observer) ->
            observer.onComplete(loadResult)
        }
    }

    fun expireAd(
        cacheableAdResponse: CacheableAdResponse,
        isAdExpired: Boolean,
    ) {
        // Callers pass false when the ad was shown or merely not ready, and in that case nothing
        // happens here.
        if (!isAdExpired) return

        // The stored show listener for the ad's own placement type hears the expiry. Banners have
        // no stored listener, but still reach the reload step below.
        when (cacheableAdResponse.requestAdResponse.placement.type) {
            PlacementType.VIDEO_REWARDED -> notifyRepository.rewardedShowListener
            PlacementType.VIDEO_INTERSTITIAL -> notifyRepository.interstitialShowListener
            PlacementType.BANNER -> null
        }?.onAdExpired()

        // The reload is queued, not run inline, because isAdReady, which calls this, may itself be
        // running on a caller's thread.
        executor.execute(task = {
            reloadAfterShow(this, cacheableAdResponse)
        })
    }

    fun refreshBillingAsync() {
        executor.execute(task = {
            refreshBilling(this)
        })
    }

    /**
     * These helpers take the manager as an argument and use only its repositories.
     */
    companion object {

        private fun refreshBilling(adManager: AdManager) {
            adManager.billingRepository.refresh()
        }

        /**
         * Reloads an expired ad's placement only when auto reload is on and the stored reload
         * count is 2 or less.
         */
        private fun reloadAfterShow(
            adManager: AdManager,
            cacheableAdResponse: CacheableAdResponse
        ) {
            val metadataRepository = adManager.metadataRepository
            // The memory cache is shared through MetadataRepository, so values written here are
            // seen by other users of that cache.
            val memoryCache = MetadataRepository.memoryCache

            // Read from the in-memory cache first, falling back to shared preferences (default false)
            val isAutoReloadEnabled = (memoryCache["io.privonor.wave.AUTO_RELOAD_KEY"] as? Boolean)
                ?: metadataRepository.preferencesStore.sharedPreferences()
                    .getBoolean("io.privonor.wave.AUTO_RELOAD_KEY", false)
                    .also { memoryCache["io.privonor.wave.AUTO_RELOAD_KEY"] = it }
            // Reloads run for counts 0, 1 and 2 only, so with no reset in between, a count that
            // starts at 0 allows three reloads before reaching 3.
            val autoReloadCount = metadataRepository.autoReloadCount()

            if (isAutoReloadEnabled && autoReloadCount <= 2) {
                val placementId = cacheableAdResponse.placementId
                val placementType = cacheableAdResponse.requestAdResponse.placement.type

                val newAutoReloadCount = autoReloadCount + 1
                // The new count goes to both the memory cache and preferences, so the limit holds
                // after the in-memory value is lost.
                memoryCache["io.privonor.wave.AUTO_RELOAD_COUNT_KEY"] = newAutoReloadCount
                metadataRepository.preferencesStore.put("io.privonor.wave.AUTO_RELOAD_COUNT_KEY", newAutoReloadCount)

                // A null listener means the reload gets a holder and a loading flag but notifies
                // no one, unless other callers add listeners first.
                adManager.loadAd(
                    placementId = placementId,
                    placementType = placementType,
                    adListener = null
                )
            }
        }
    }
}
