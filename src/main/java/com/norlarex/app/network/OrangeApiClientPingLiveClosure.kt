/*
 * Reports live status with a fire-and-forget GET to ext-ping, closing the response unread and
 * ignoring any exception.
 */
package com.norlarex.app.network

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal class OrangeApiClientPingLiveClosure(
    private val connected: Boolean,
    private val iid: String,
    private val locId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The Boolean is sent as on=1 or on=0, so connected=false gives on=0.
            val on = if (connected) "1" else "0"
            val url = "${OrangeApiClient.apiBase}/api/ext-ping?iid=${OrangeApiClient.enc(iid)}&loc=${OrangeApiClient.enc(locId)}&on=$on"
            val req = Request.Builder().url(url).build()
            OrangeApiClient.http.newCall(req).execute().close()
        } catch (_: Exception) { }
    }
}
