/*
 * Fetches ads from the SSP over HttpURLConnection and decodes the JSON into Wire-generated
 * messages with Moshi. requestAd builds the /ad query and hands it to call, which does the
 * transport; BillingRepository reuses both call and the public moshi instance.
 */
package io.privonor.wave

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.wire.WireJsonAdapterFactory
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Talks to the SSP at the base URL that the app passes, such as http://127.0.0.1:8080. */
class AdRepository(private val baseUrl: String) {
    val moshi: Moshi = Moshi.Builder().add(WireJsonAdapterFactory()).build()

    /**
     * The placement id is URL-encoded, so "a b" goes out as placement_id=a+b; a body of JSON null
     * makes the !! throw.
     */
    fun requestAd(placementId: String, context: Context?): RequestAdResponse =
        moshi.adapter(RequestAdResponse::class.java)
            .fromJson(call("/ad?placement_id=" + URLEncoder.encode(placementId, "UTF-8")))!!

    fun call(path: String, body: String? = null): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // Any status but 200 throws, e.g. "SSP answered 404 for /ad?placement_id=x";
            // disconnect still runs in finally.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw PrivonorException("SSP answered ${connection.responseCode} for $path")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
