/*
 * Returns the exit IP seen through a proxy, and each probe is done by
 * OrangeApiClient.queryIpViaProxy.
 */
package com.norlarex.app.network

import kotlinx.coroutines.CoroutineScope

internal class OrangeApiClientVerifyExitIpThroughProxyClosure(
    private val localBridgePort: Int,
    private val proxyPort: Int,
    private val proxyHost: String,
    private val basicAuthHeader: String?
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Prefer the local bridge, fall back to the remote proxy
        if (localBridgePort > 0) {
            val viaBridge = OrangeApiClient.queryIpViaProxy("127.0.0.1", localBridgePort, null)
            if (!viaBridge.isNullOrBlank()) return viaBridge
        }
        // Reached when the bridge port is not positive or the bridge gave a null or blank answer;
        // with no positive remote port either, the result is null.
        if (proxyPort <= 0) return null
        return OrangeApiClient.queryIpViaProxy(proxyHost, proxyPort, basicAuthHeader)
    }
}
