/*
 * Keeps the SDK's in-process ad state and the identity data sent with requests. Ads go into
 * cachedAds, keyed by placement id and type. markShown records them in shownAds and unbilledAds,
 * and BillingRepository drains unbilledAds. User and external ids come from SharedPreferences,
 * while the session id and memoryCache live in the companion, so every instance in the process
 * shares them.
 */
package io.privonor.wave

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import io.privonor.wave.api.shared.placement.v1.PlacementType
import io.privonor.wave.api.third_party.iab.openrtb.v2.Device
import io.privonor.wave.api.third_party.iab.openrtb.v2.User
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The SDK's preferences, cached and shown ads, and its session, user and device. */
class MetadataRepository(context: Context) {
    val preferencesStore = PreferencesStore(context.getSharedPreferences("io.privonor.wave", Context.MODE_PRIVATE))
    val externalUserIdStore = ExternalUserIdStore(preferencesStore)
    val deviceFactory = DeviceFactory()
    private val contentResolver = context.contentResolver
    /**
     * One ad per placement id and type, so a newer load overwrites an older one.
     */
    private val cachedAds = ConcurrentHashMap<Pair<String, PlacementType>, CacheableAdResponse>()
    private val shownAds = ConcurrentHashMap.newKeySet<Triple<String, String, PlacementType>>()

    /** Shown ads whose billing the SSP has not yet taken, by request id. */
    val unbilledAds = ConcurrentHashMap<String, CacheableAdResponse>()

    fun cacheAd(ad: CacheableAdResponse) {
        cachedAds[ad.placementId to ad.requestAdResponse.placement.type] = ad
    }

    fun getCachedAd(placementId: String, type: PlacementType) = cachedAds[placementId to type]

    fun removeCachedAd(placementId: String, type: PlacementType, requestId: String) {
        // Removes only when the cached ad still has this request id, because returning null from
        // computeIfPresent deletes the entry; a request-2 ad cached after request-1 survives a
        // removal for request-1.
        cachedAds.computeIfPresent(placementId to type) { _, ad -> ad.takeIf { it.requestId != requestId } }
    }

    fun markShown(ad: CacheableAdResponse) {
        shownAds.add(Triple(ad.placementId, ad.requestId, ad.requestAdResponse.placement.type))
        unbilledAds[ad.requestId] = ad
    }

    fun wasShown(placementId: String, requestId: String, type: PlacementType) =
        Triple(placementId, requestId, type) in shownAds

    /**
     * A value in memoryCache wins over the stored one; a non-Int there falls through to
     * preferences, and an unset count reads as 0.
     */
    fun autoReloadCount(): Int = memoryCache[AUTO_RELOAD_COUNT_KEY] as? Int
        ?: preferencesStore.sharedPreferences().getInt(AUTO_RELOAD_COUNT_KEY, 0)

    fun currentSession() = Session(sessionId)

    fun currentUser(): User {
        // The first call makes and stores a random UUID. apply writes to disk asynchronously, but
        // the in-memory preferences return the id at once, so later calls get the same id.
        val userId = preferencesStore.sharedPreferences().getString(USER_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { preferencesStore.put(USER_ID_KEY, it) }
        return User(userId, User.Ext(externalUserIdStore.externalUserId()))
    }

    fun deviceInfo() = DeviceInfo(Build.MODEL)

    /**
     * Null when the secure setting is unset.
     */
    fun advertisingInfo() = AdvertisingInfo(Settings.Secure.getString(contentResolver, "advertising_id"))

    companion object {
        private const val AUTO_RELOAD_COUNT_KEY = "io.privonor.wave.AUTO_RELOAD_COUNT_KEY"
        private const val USER_ID_KEY = "io.privonor.wave.USER_ID"
        private val sessionId = UUID.randomUUID().toString()
        val memoryCache = ConcurrentHashMap<String, Any>()
    }
}

class PreferencesStore(private val preferences: SharedPreferences) {
    fun sharedPreferences() = preferences

    /**
     * Only String, Int and Boolean are written; any other value leaves the preferences unchanged.
     */
    fun put(key: String, value: Any) {
        val editor = preferences.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
        editor.apply()
    }
}

class ExternalUserIdStore(val preferencesStore: PreferencesStore) {
    fun externalUserId() = preferencesStore.sharedPreferences().getString("io.privonor.wave.EXTERNAL_USER_ID", null)
}

class Session(val id: String)

class DeviceInfo(val model: String)

class AdvertisingInfo(val ifa: String?)

class DeviceFactory {
    fun create(deviceInfo: DeviceInfo, advertisingInfo: AdvertisingInfo) = Device(deviceInfo.model, advertisingInfo.ifa)
}
