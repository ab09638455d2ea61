/*
 * Asks the server to prepare a location and turns its JSON reply into a PrepareResult. One
 * blocking GET runs on OrangeApiClient.http. Each field falls back to a default when it is missing
 * or blank, and any exception yields PrepareResult(false, "network").
 */
package com.norlarex.app.network

import com.norlarex.app.model.PrepareResult
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

internal class OrangeApiClientPrepareLocationClosure(
    private val locId: String,
    private val iid: String,
    private val key: String
) : suspend (CoroutineScope) -> PrepareResult {
    override suspend fun invoke(scope: CoroutineScope): PrepareResult {
        return try {
            val url =
                "${OrangeApiClient.apiBase}/api/prepare?id=${OrangeApiClient.enc(locId)}&iid=${
                    OrangeApiClient.enc(iid)
                }&key=${OrangeApiClient.enc(key)}&ver=${OrangeApiClient.enc("1.0.0")}"
            val req = Request.Builder().url(url).header("Cache-Control", "no-store").build()

            OrangeApiClient.http.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                val j = JSONObject(text)
                // dport wins over port, so {"port":8080} gives port 8080 and bridgePort 8080,
                // while {"dport":9000,"port":8080} gives 9000 and 8080.
                val port = j.optInt("dport", j.optInt("port", 0))
                val ok = j.optBoolean("ok", false)

                val error = j.optString("error", "").takeIf { it.isNotBlank() }
                // optString returns its fallback only for a missing key, so takeIf maps a present
                // but blank value back to the same default.
                val id = j.optString("id", locId).takeIf { it.isNotBlank() } ?: locId
                val dhost = j.optString("dhost", "backend.example").takeIf { it.isNotBlank() } ?: "backend.example"
                val bridgePort = j.optInt("port", port)
                val remotePx = j.optString("px", "").takeIf { it.isNotBlank() }
                PrepareResult(
                    ok,
                    error,
                    id,
                    dhost,
                    port,
                    bridgePort,
                    remotePx,
                    j.optString("upgrade_url", "").takeIf { it.isNotBlank() },
                    j.optString("min_ext_version", "").takeIf { it.isNotBlank() },
                    j.optString("update_url_ext", "").takeIf { it.isNotBlank() }
                )
            }
        } catch (_: Exception) { PrepareResult(false, "network") }
    }
}
