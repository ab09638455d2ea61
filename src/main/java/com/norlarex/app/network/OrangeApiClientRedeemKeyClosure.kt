/*
 * Redeems an activation code for this device. The code is normalised and sent with iid, device
 * model and a switch flag in one blocking GET, and the JSON reply becomes a RedeemResult. Any
 * exception gives ok=false with error "network".
 */
package com.norlarex.app.network

import android.os.Build
import com.norlarex.app.model.RedeemResult
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject

internal class OrangeApiClientRedeemKeyClosure(
    private val code: String,
    private val iid: String,
    private val isSwitch: Boolean
) : suspend (CoroutineScope) -> RedeemResult {
    override suspend fun invoke(scope: CoroutineScope): RedeemResult {
        // Upper-cases the code and keeps only A-Z and 0-9, so " ab-12 cd " becomes "AB12CD".
        val clean = code.trim().uppercase().replace(Regex("[^A-Z0-9]"), "")
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

        return try {
            val url = "${OrangeApiClient.apiBase}/api/redeem?code=${OrangeApiClient.enc(clean)}&iid=${
                OrangeApiClient.enc(
                    iid
                )
            }&src=android&model=${OrangeApiClient.enc(model)}" + if (isSwitch) "&switch=1" else "&switch=0"
            val req = Request.Builder().url(url).header("Cache-Control", "no-store").build()

            OrangeApiClient.http.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: "{}"
                val j = JSONObject(text)
                val ok = j.optBoolean("ok", false)
                val pro = j.optBoolean("pro", false)
                // If the reply lacks a code or the code is blank, the normalised input is echoed
                // back. When devices or max are missing, they default to 1 and 5.
                val activationCode = j.optString("code", clean).takeIf { it.isNotBlank() } ?: clean
                val devices = j.optInt("devices", 1)
                val max = j.optInt("max", 5)
                val error = j.optString("error", "").takeIf { it.isNotBlank() }

                RedeemResult(ok, pro, activationCode, devices, max, error)
            }
        } catch (_: Exception) { RedeemResult(false, error = "network") }
    }
}
