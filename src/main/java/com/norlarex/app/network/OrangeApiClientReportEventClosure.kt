/*
 * Sends one event with its location and duration in seconds as a GET to ev. The response is closed
 * unread and errors are ignored, so the caller never sees a failure.
 */
package com.norlarex.app.network

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request

internal class OrangeApiClientReportEventClosure(
    private val iid: String,
    private val event: String,
    private val locId: String,
    private val durationSec: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val url = "${OrangeApiClient.apiBase}/api/ev?iid=${OrangeApiClient.enc(iid)}&src=android&e=${OrangeApiClient.enc(event)}&loc=${OrangeApiClient.enc(locId)}&dur=$durationSec"
            val req = Request.Builder().url(url).build()
            OrangeApiClient.http.newCall(req).execute().close()
        } catch (_: Exception) { }
    }
}
