/*
 * Drives AdManager end to end under Robolectric, with the SSP run as a separate Python process
 * whose output lines double as a request log. Each test builds fresh repositories around the same
 * application, then loads or shows ads. waitUntil pumps the main looper until the Recorder
 * callbacks arrive. The tests then check callbacks, the SSP log, Sentry events, started intents
 * and stored metadata.
 */
package io.privonor.wave

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.shared.placement.v1.PlacementType.*
import io.privonor.wave.sdk.*
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Runs AdManager with its real collaborators against the SSP stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    /** Records every callback; a callback off the main thread fails the test. */
    class Recorder : PrivonorAdListener, PrivonorRewardedAdShowListener, PrivonorAdObserver {
        val events = CopyOnWriteArrayList<String>()
        /**
         * A callback from a background thread is recorded with an "off main: " prefix, which makes
         * the exact-list assertions fail.
         */
        private fun record(event: String) = events.add(if (Looper.getMainLooper().isCurrentThread) event else "off main: $event")
        override fun onComplete(placementId: String) { record("complete $placementId") }
        override fun onError(error: PrivonorException) { record("error ${error.message}") }
        override fun onAdExpired() { record("expired") }
        override fun onAdLoaded(placementId: String?) { record("loaded $placementId") }
        override fun onAdFailed(error: PrivonorException) { record("failed") }
    }

    companion object {
        private lateinit var ssp: Process
        private lateinit var sspUrl: String
        private val sspOutput = CopyOnWriteArrayList<String>()

        @BeforeClass @JvmStatic
        fun startSsp() {
            // One SSP process serves the whole class; stderr is merged into stdout so that one
            // reader sees everything and the process cannot stall on a full error pipe.
            ssp = ProcessBuilder("python3", "stubs/ssp.py").redirectErrorStream(true).start()
            val lines = ssp.inputStream.bufferedReader()
            sspUrl = "http://127.0.0.1:" + lines.readLine().substringAfterLast(' ')
            // A daemon thread keeps collecting later lines for the request and billing checks,
            // without holding the JVM open.
            Thread { lines.forEachLine { sspOutput.add(it) } }.apply { isDaemon = true }.start()
        }

        @AfterClass @JvmStatic
        fun stopSsp() = ssp.destroy()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val metadata = MetadataRepository(app)
    private val notify = NotifyRepository()
    private val ads by lazy { AdRepository(sspUrl) }
    /**
     * The manager shares metadata and notify with the test, so the test can read the cache and set
     * show listeners directly.
     */
    private val manager by lazy {
        AdManager(app, TaskExecutor(), ads, metadata, notify, AdapterFactory(metadata, notify), SentryReport(), BillingRepository(ads, metadata), TcfRepository(app))
    }

    /**
     * Each pass first runs everything posted to the main looper, then checks the condition,
     * polling every 10 ms and failing after 10 seconds; waitUntil { true } just drains the looper
     * once.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * The trailing space keeps interstitial-1 from also counting lines for interstitial-10.
     */
    private fun requests(placementId: String) = sspOutput.count { "placement_id=$placementId " in it }

    /**
     * Waits only for the first callback and returns that recorder's events.
     */
    private fun load(placementId: String, type: PlacementType = VIDEO_INTERSTITIAL) =
        Recorder().also { manager.loadAd(placementId, type, it); waitUntil { it.events.isNotEmpty() } }.events

    /**
     * Writes straight into the default preferences file that TcfRepository reads; commit stores it
     * synchronously, and the key's presence alone counts as a decision.
     */
    private fun giveConsent() = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit().putString("IABTCF_PurposeConsents", "1").commit()

    /**
     * memoryCache lives in the companion, so without this an override from one test would leak
     * into the next.
     */
    @Before
    fun clearMemoryCache() = MetadataRepository.memoryCache.clear()

    @Test
    fun loadsAdsAndJoinsListenersOfARunningLoad() {
        val before = requests("interstitial-1")
        val (first, second, rewarded) = List(3) { Recorder() }
        // Both interstitial loads start before either finishes, and the test expects both
        // listeners to complete from a single SSP request.
        manager.loadAd("interstitial-1", VIDEO_INTERSTITIAL, first)
        manager.loadAd("interstitial-1", VIDEO_INTERSTITIAL, second)
        manager.loadAd("rewarded-1", VIDEO_REWARDED, rewarded)
        waitUntil { first.events.isNotEmpty() && second.events.isNotEmpty() && rewarded.events.isNotEmpty() }
        assertEquals(listOf("complete interstitial-1", "complete interstitial-1", "complete rewarded-1"), first.events + second.events + rewarded.events)
        assertEquals(before + 1, requests("interstitial-1"))
        assertTrue(manager.isAdReady("interstitial-1", VIDEO_INTERSTITIAL))
        assertTrue(manager.isAdReady("rewarded-1", VIDEO_REWARDED))
        val again = Recorder()
        // A load started from inside onComplete must still finish, which the last wait checks.
        manager.loadAd("interstitial-1", VIDEO_INTERSTITIAL, object : PrivonorAdListener by first {
            override fun onComplete(placementId: String) = manager.loadAd(placementId, VIDEO_INTERSTITIAL, again)
        })
        waitUntil { again.events.isNotEmpty() }
    }

    @Test
    fun loadFailuresReachTheListenerAndSentry() {
        val events = CopyOnWriteArrayList<SentryEvent>()
        Sentry.init { options ->
            options.dsn = "http://key@localhost/1"
            // beforeSend captures each event and returns null, so nothing goes over the network.
            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> events.add(event); null }
        }
        try {
            val blank = Recorder()
            manager.loadAd(" ", BANNER, blank)
            // Asserted without waiting: a blank placement id must fail before loadAd returns.
            assertEquals(listOf("error Placement Id is missing"), blank.events)
            assertEquals(listOf("error Error Loading Ad"), load("unlisted"))
            assertEquals(listOf("error wrong placementId(banner-1) request for BANNER"), load("banner-1"))
            assertEquals(listOf("error missing advanced bidding parameters for (MINTEGRAL)"), load("mintegral-no-unit"))
            val tags = events.map { it.tags!! }
            // One Sentry event per failure above, in the same order.
            assertEquals(listOf("MISSING_PLACEMENT_ID", "UNKNOWN_LOAD_AD_ERROR", "INVALID_LOAD_AD_PLACEMENT", "MISSING_ADVANCED_BIDDING_PLACEMENT"), tags.map { it["event.type"] })
            assertEquals("BANNER", tags[0]["placement.type"])
            assertEquals("unlisted", tags[1]["placement.id"])
            // 36 is the length of a UUID string.
            assertEquals(36, tags[2]["request.id"]!!.length)
            assertEquals("MINTEGRAL", tags[3]["bidder"])
        } finally {
            // Closing Sentry keeps later tests from reporting into this hook.
            Sentry.close()
        }
    }

    @Test
    fun expiredAdIsDroppedAndReloadedAtMostThreeTimes() {
        val showListener = Recorder()
        notify.interstitialShowListener = showListener
        // Turns auto reload on through the stored preference.
        metadata.preferencesStore.put("io.privonor.wave.AUTO_RELOAD_KEY", true)
        load("expiring")
        // Each round the ad must already have expired and left the cache; in the first three
        // rounds a reload then caches it again.
        repeat(4) {
            Thread.sleep(50)
            waitUntil { true }
            assertFalse(manager.isAdReady("expiring", VIDEO_INTERSTITIAL))
            assertNull(metadata.getCachedAd("expiring", VIDEO_INTERSTITIAL))
            if (it < 3) waitUntil { metadata.getCachedAd("expiring", VIDEO_INTERSTITIAL) != null }
        }
        Thread.sleep(200)
        waitUntil { true }
        // One expiry per round gives 4 events; 1 initial load plus 3 reloads gives 4 SSP requests,
        // so the fourth expiry triggers no reload.
        assertEquals(List(4) { "expired" }, showListener.events)
        assertEquals(4, requests("expiring"))
    }

    @Test
    fun showsAdAfterConsentOnceOnly() {
        load("interstitial-1")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val listener = Recorder()
        manager.showAd(activity, "interstitial-1", listener, VIDEO_INTERSTITIAL)
        // No consent is stored yet, so the first show opens the consent dialog instead of starting
        // an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        // Accepting stores consent, and the test then expects the ad activity to be started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        val intent = shadowOf(activity).nextStartedActivity
        val adActivity = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
        // The started AdActivity must render the interstitial creative in its WebView.
        val webView = shadowOf(adActivity).contentView as WebView
        assertTrue("Interstitial" in shadowOf(webView).lastLoadDataWithBaseURL.data)

        // Showing the same placement again must fail, so an ad shows only once.
        manager.showAd(activity, "interstitial-1", listener, VIDEO_INTERSTITIAL)
        waitUntil { listener.events.isNotEmpty() }
        assertEquals(listOf("error Ad is not available"), listener.events)
        assertNull(shadowOf(activity).nextStartedActivity)

        load("rewarded-1", VIDEO_REWARDED)
        // Consent is now stored, so the rewarded show starts its activity at once.
        manager.showAd(activity, "rewarded-1", Recorder(), VIDEO_REWARDED)
        assertTrue("Rewarded" in shadowOf(activity).nextStartedActivity.getStringExtra(AdActivity.CREATIVE)!!)
    }

    @Test
    fun showErrorsReachTheShowListener() {
        giveConsent()
        val listener = Recorder()
        manager.showAd(app, "banner-1", listener, BANNER)
        load("interstitial-1")
        // With no active network, the show must fail before any ad is started.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        manager.showAd(app, "interstitial-1", listener, VIDEO_INTERSTITIAL)
        waitUntil { listener.events.size == 2 }
        // Errors arrive in the order of the two shows.
        assertEquals(listOf("error Please call PrivonorWave.showBannerAd method to show banner", "error No Internet Connection"), listener.events)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun loadsMockedAdFromRawResource() {
        giveConsent()
        val missing = Recorder()
        val observer = Recorder()
        // An unknown raw resource must not call its observer at all.
        manager.loadMockedAd(app, "no_such_creative", "other-id", missing)
        manager.loadMockedAd(app, "mocked_mraid", "any-id", observer)
        waitUntil { observer.events.isNotEmpty() }
        assertEquals(listOf("loaded any-id"), observer.events)
        assertEquals(emptyList<String>(), missing.events)
        manager.showAd(app, "any-id", Recorder(), VIDEO_INTERSTITIAL)
        // Showing the mocked placement starts an activity carrying the raw resource's creative.
        assertTrue("Mocked MRAID ad" in shadowOf(app).nextStartedActivity.getStringExtra(AdActivity.CREATIVE)!!)
    }

    @Test
    fun logsExternalUserSessionAndDevice() {
        // Sets the id that advertisingInfo reads, so that it appears in the logs as DeviceID.
        Settings.Secure.putString(app.contentResolver, "advertising_id", "ad-id-1")
        manager.setExternalUserId("u-1")
        manager.setExternalUserId("")
        load("interstitial-1")
        load("rewarded-1", VIDEO_REWARDED)
        val received = ShadowLog.getLogsForTag("PrivonorWave").map { it.msg }.filter { "Received ad" in it }
        // A fresh MetadataRepository reads the same stored user id as the manager's.
        val userId = MetadataRepository(app).currentUser().id
        received.forEach {
            assertTrue(it, "ExternalUserID = u-1," in it && "UserID = $userId," in it && "DeviceID = ad-id-1," in it)
        }
        // Every log line carries the same session id, because sessionId is held once per process.
        assertEquals(1, received.map { Regex("SessionID = (\\S+)").find(it)!!.value }.distinct().size)
        assertEquals(2, received.size)
    }

    @Test
    fun billsShownAdOnceAndKeepsWhatTheSspDidNotTake() {
        giveConsent()
        load("interstitial-1")
        val requestId = metadata.getCachedAd("interstitial-1", VIDEO_INTERSTITIAL)!!.requestId
        manager.showAd(app, "interstitial-1", Recorder(), VIDEO_INTERSTITIAL)
        // Opening and closing a server socket yields a port nothing listens on, so this refresh
        // fails and the ad must stay unbilled.
        val deadPort = ServerSocket(0).use { it.localPort }
        BillingRepository(AdRepository("http://127.0.0.1:$deadPort"), metadata).refresh()
        assertTrue(metadata.unbilledAds.containsKey(requestId))
        // The test expects these loads to bring the queued billing to the running SSP. After that
        // the map must be empty, and exactly one billing line must name the request.
        load("interstitial-1")
        load("interstitial-1")
        waitUntil { sspOutput.any { requestId in it } }
        assertTrue(metadata.unbilledAds.isEmpty())
        assertEquals(listOf("billed $requestId 1500000"), sspOutput.filter { requestId in it })
    }
}
