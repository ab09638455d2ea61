/*
 * Fetches the server list with one blocking GET on the shared OrangeApiClient.http client and
 * parses the response body as a JSONObject.
 */
package com.norlarex.app.network

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

internal class OrangeApiClientFetchServersClosure(
    private val iid: String,
    private val key: String
) : suspend (CoroutineScope) -> JSONObject? {
    override suspend fun invoke(scope: CoroutineScope): JSONObject? {
        return try {
            val url = "${OrangeApiClient.apiBase}/api/servers?iid=${OrangeApiClient.enc(iid)}&key=${OrangeApiClient.enc(key)}&ver=${OrangeApiClient.enc("1.0.0")}&ft=1"
            val req = Request.Builder().url(url).header("Cache-Control", "no-store").build()

            OrangeApiClient.http.newCall(req).execute().use { resp ->
                // No body means no server list
                val text = resp.body?.string() ?: return null
                // A network error or a body that is not valid JSON lands in the catch, so callers
                // get null for every kind of failure.
                JSONObject(text)
            }
        } catch (_: Exception) { null }
    }
}
