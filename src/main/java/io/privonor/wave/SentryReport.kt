/*
 * Builds Sentry reports whose tags describe the failure. report tags an exception with its event
 * type, the app package and any extra pairs, and reportAdError fills those pairs from the ad
 * response.
 */
package io.privonor.wave

import android.content.Context
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.sentry.Sentry

/** Sends errors to Sentry, once the app has initialised it, tagged with the event type and info. */
class SentryReport {
    fun report(eventType: String, throwable: Throwable, context: Context?, additionalInfo: Map<String, String>) {
        Sentry.captureException(throwable) { scope ->
            scope.setTag("event.type", eventType)
            context?.let { scope.setTag("app.package", it.packageName) }
            // Extra pairs are set last, so a key such as event.type would overwrite the tag above.
            additionalInfo.forEach { (key, value) -> scope.setTag(key, value) }
        }
    }

    fun reportAdError(eventType: String, exception: PrivonorException, response: RequestAdResponse) = report(
        eventType, exception, null, mapOf(
            "request.id" to response.request_id,
            "placement.id" to response.placement.id,
            "placement.type" to response.placement.type.name,
            "bidder" to response.bid_response.bidder.name
        )
    )
}
