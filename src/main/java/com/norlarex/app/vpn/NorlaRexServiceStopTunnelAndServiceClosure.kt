/*
 * Reports a disconnect: first marks the session as not live, then sends a "disconnect" event with
 * the identifier, location and duration in seconds, in that order.
 */
package com.norlarex.app.vpn

import com.norlarex.app.network.OrangeApiClient
import kotlinx.coroutines.CoroutineScope

internal class NorlaRexServiceStopTunnelAndServiceClosure(
    private val iidToReport: String,
    private val locToReport: String,
    private val durationSec: Long
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        OrangeApiClient.pingLive(iidToReport, locToReport, false)
        OrangeApiClient.reportEvent(iidToReport, "disconnect", locToReport, durationSec)
    }
}
