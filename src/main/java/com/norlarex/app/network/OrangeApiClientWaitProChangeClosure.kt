/*
 * Long-polls pro-wait on OrangeApiClient.longPollHttp, passing the current pro state as have=1 or
 * have=0, and returns the state the server reports.
 */
package com.norlarex.app.network

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

internal class OrangeApiClientWaitProChangeClosure(
    private val havePro: Boolean,
    private val iid: String,
    private val key: String
) : suspend (CoroutineScope) -> Boolean? {
    override suspend fun invoke(scope: CoroutineScope): Boolean? {
        return try {
            val have = if (havePro) "1" else "0"
            val url = "${OrangeApiClient.apiBase}/api/pro-wait?iid=${OrangeApiClient.enc(iid)}&key=${OrangeApiClient.enc(key)}&have=$have"
            val req = Request.Builder().url(url).build()

            OrangeApiClient.longPollHttp.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                val j = JSONObject(text)
                // Null means no answer: a reply without a pro key, a missing body parsed as an
                // empty object, or any exception.
                if (j.has("pro")) j.optBoolean("pro") else null
            }
        } catch (_: Exception) { null }
    }
}
