/*
 * Sends the app's backend calls and public IP-check requests, and turns the JSON replies into
 * model objects or plain values. Each suspend function moves its blocking OkHttp work onto the IO
 * dispatcher. The three shared clients are built with NO_PROXY, so their requests ignore any
 * system proxy setting and connect directly. queryIpViaProxy instead builds a client per call that
 * routes through a given HTTP proxy. The base URL and IP-check list are re-read from JVM system
 * properties on every access, so a changed property affects later calls.
 */
package com.norlarex.app.network

import com.norlarex.app.model.PrepareResult
import com.norlarex.app.model.RedeemResult
import com.norlarex.app.model.ServerCatalogPayload
import com.norlarex.app.model.ServerLocation
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The shared clients are created once when the object is first used and then reused by every call,
 * so they share connection pools.
 */
object OrangeApiClient {

    const val BASE_URL = "https://api.brightnet.example"
    const val UPGRADE_URL = "https://brightnet.example/pro"
    const val PRIVACY_URL = "https://brightnet.example/privacy"
    const val SUPPORT_URL = "https://brightnet.example/support"

    const val VPS_IP = "203.0.113.165"

    /**
     * Fallback used by parseServerCatalog when proxy_host is missing or blank, and then passed on
     * as each server's dhost when that is missing or blank.
     */
    const val DEFAULT_PROXY_HOST = "brightnet.example"

    /** The backend's base URL; the JVM system property norlarex.api points it elsewhere. */
    internal val apiBase: String get() = System.getProperty("norlarex.api", BASE_URL)

    // ─── HTTP clients ────────────────────────────────────────────────────────

    internal val http: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /** Long-poll client with a longer read timeout */
    internal val longPollHttp: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .build()

    /** Very short timeout — used for direct IP check */
    internal val directIpHttp: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    // ─── IP check endpoints ───────────────────────────────────────────────────

    /** The IP-check list; the JVM system property norlarex.ipcheck (comma-separated) replaces it. */
    internal val ipCheckEndpoints: List<String> get() = System.getProperty("norlarex.ipcheck")?.split(',') ?: listOf(
        "https://api.ipify.org",
        "https://checkip.amazonaws.com",
        "https://icanhazip.com",
        "https://ident.me"
    )

    // ─── URL-encode helper ───────────────────────────────────────────────────

    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ─── Version comparison ───────────────────────────────────────────────────

    /** Returns true if version a < version b */
    fun verLt(a: String, b: String): Boolean {
        // Compares dot-separated parts as integers, not as text, so verLt("1.2", "1.10") reaches
        // index 1, finds 2 < 10 and returns true.
        val pa = a.split(".")
        val pb = b.split(".")
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            // A missing or non-numeric part counts as 0, so "1" is padded to match "1.0.0", and
            // "2-beta" also reads as 0.
            val x = pa.getOrNull(i)?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x < y
        }
        // Equal once padded, e.g. "1.0" and "1", means not less, so the result is false.
        return false
    }

    // ─── Server catalog ──────────────────────────────────────────────────────

    suspend fun fetchServers(iid: String, key: String): JSONObject? =
        withContext(Dispatchers.IO, OrangeApiClientFetchServersClosure(iid, key))

    /**
     * Does no I/O and never throws on absent fields: every value has a default, and servers
     * without a usable id are dropped rather than failing the whole catalog.
     */
    fun parseServerCatalog(j: JSONObject): ServerCatalogPayload {
        // ifBlank is needed because optString returns a present but empty value as "", not as the
        // default.
        val proxyHost = j.optString("proxy_host", DEFAULT_PROXY_HOST).ifBlank { DEFAULT_PROXY_HOST }
        val minExtVersion = j.optString("min_ext_version", "1.0.0").ifBlank { "1.0.0" }
        val updateUrlExt = j.optString("update_url_ext", "https://brightnet.example").ifBlank { "https://brightnet.example" }
        val upgradeUrl = j.optString("upgrade_url", UPGRADE_URL).ifBlank { UPGRADE_URL }
        val forceUpdate = j.optBoolean("force_update", false)
        val pro = j.optBoolean("pro", false)
        val freeTier = j.optBoolean("free_tier", true)
        // Both a blank value and the literal text "null" become a Kotlin null.
        val myCode = j.optString("mycode", "").takeIf { it.isNotBlank() && it != "null" }
        val myCodeUsed = j.optInt("mycode_used", 0)
        val myCodeMax = j.optInt("mycode_max", 5)
        val px = j.optString("px", "").takeIf { it.isNotBlank() }
        val announce = j.optJSONObject("announce")
        // The text and URL are read only when show is true, so a missing announce object or
        // show=false gives null for both.
        val showAnnounce = announce?.optBoolean("show", false) == true
        val announceText = if (showAnnounce)
            announce?.optString("text", "")?.takeIf { it.isNotBlank() } else null
        val announceUrl = if (showAnnounce)
            announce?.optString("url", "")?.takeIf { it.isNotBlank() } else null
        val arr      = j.optJSONArray("servers")
        val locList = mutableListOf<ServerLocation>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects, or that have a blank or missing id, are skipped.
                val s = arr.optJSONObject(i) ?: continue
                val id = s.optString("id", "")
                if (id.isBlank()) continue
                // pro flag; falls back to !free if pro absent
                val isPro = s.optBoolean("pro", !s.optBoolean("free", false))
                // Example: {"id":"x","free":true} gives isPro=false, free=true and premium=false.
                // {"id":"x"} with neither flag gives isPro=true, free=false and premium=true.
                // dport falls back to ext_port, then to 0.
                locList.add(
                    ServerLocation(
                        id       = id,
                        name     = s.optString("name", id),
                        city     = s.optString("city", ""),
                        rawCity  = s.optString("rawCity", s.optString("city", "")),
                        cc       = s.optString("cc", "de").lowercase(),
                        group    = s.optString("group", ""),
                        badge    = s.optString("badge", s.optString("cc", "de").lowercase().uppercase()),
                        extPort  = s.optInt("ext_port", 0),
                        dhost    = s.optString("dhost", proxyHost).ifBlank { proxyHost },
                        dport    = s.optInt("dport", s.optInt("ext_port", 0)),
                        extraMs  = s.optInt("extra_ms", 20),
                        mbps     = s.optInt("mbps", 250),
                        pro      = isPro,
                        free     = s.optBoolean("free", !isPro),
                        top        = s.optBoolean("top", false),
                        premium    = s.optBoolean("premium", isPro)
                    )
                )
            }
        }
        return ServerCatalogPayload(
            proxyHost      = proxyHost,
            minExtVersion  = minExtVersion,
            updateUrlExt   = updateUrlExt,
            upgradeUrl     = upgradeUrl,
            forceUpdate    = forceUpdate,
            pro            = pro,
            freeTier       = freeTier,
            myCode         = myCode,
            myCodeUsed     = myCodeUsed,
            myCodeMax      = myCodeMax,
            px             = px,
            announceText   = announceText,
            announceUrl    = announceUrl,
            servers        = locList
        )
    }

    // ─── Location preparation / key redemption ───────────────────────────────

    suspend fun prepareLocation(locId: String, iid: String, key: String): PrepareResult =
        withContext(Dispatchers.IO, OrangeApiClientPrepareLocationClosure(locId, iid, key))
    suspend fun redeemKey(code: String, iid: String, isSwitch: Boolean): RedeemResult =
        withContext(Dispatchers.IO, OrangeApiClientRedeemKeyClosure(code, iid, isSwitch))

    // ─── /api/code-devices ───────────────────────────────────────────────────

    suspend fun fetchDevices(iid: String): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // Any failure gives (0, 5): a network error, or a body that is not JSON, including an
        // error page. A non-2xx reply whose body is JSON is still parsed.
        try {
            val url = "$apiBase/api/code-devices?iid=${enc(iid)}"
            val req = Request.Builder().url(url)
                .header("Cache-Control", "no-store")
                .build()
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string() ?: "{}"
                val j   = JSONObject(raw)
                // Clamped so the device limit is never below 1. {"max":0} yields 1.
                val max = j.optInt("max", 5).coerceAtLeast(1)
                val arr = j.optJSONArray("devices")
                val cnt = arr?.length() ?: 0
                // An explicit "used" field wins over the device count. {"devices":[a,b]} with no
                // "used" yields (2, 5).
                Pair(if (j.has("used")) j.optInt("used", cnt) else cnt, max)
            }
        } catch (e: Exception) {
            Pair(0, 5)
        }
    }

    // ─── Live ping ───────────────────────────────────────────────────────────

    suspend fun pingLive(iid: String, locId: String, connected: Boolean) {
        withContext(Dispatchers.IO, OrangeApiClientPingLiveClosure(connected, iid, locId))
    }

    // ─── Event reporting ─────────────────────────────────────────────────────

    suspend fun reportEvent(iid: String, event: String, locId: String, durationSec: Long = 0L) {
        withContext(Dispatchers.IO, OrangeApiClientReportEventClosure(iid, event, locId, durationSec))
    }

    // ─── Pro status long-poll ────────────────────────────────────────────────

    suspend fun waitProChange(iid: String, key: String, havePro: Boolean): Boolean? =
        withContext(Dispatchers.IO, OrangeApiClientWaitProChangeClosure(havePro, iid, key))

    // ─── verifyExitIpThroughProxy ────────────────────────────────────────────

    suspend fun verifyExitIpThroughProxy(
        proxyHost:       String,
        proxyPort:       Int,
        basicAuthHeader: String?,
        localBridgePort: Int = 0
    ): String?  = withContext(
        Dispatchers.IO,
        OrangeApiClientVerifyExitIpThroughProxyClosure(localBridgePort, proxyPort, proxyHost, basicAuthHeader)
    )

    /** Queries the IP-check endpoints through the given HTTP proxy and returns
     *  the first plausible IP, with proxy-auth sent on the first request. */
    internal fun queryIpViaProxy(
        host:           String,
        port:           Int,
        basicAuthHeader:String?
    ): String? {
        // Builds a new client on each call because the proxy and the authenticator depend on the
        // arguments.
        val client = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(host, port)))
            .connectTimeout(5_500, TimeUnit.MILLISECONDS)
            .readTimeout(5_500, TimeUnit.MILLISECONDS)
            .apply {
                // Returning null tells OkHttp to stop retrying. The 407 reply then counts as
                // unsuccessful, and the loop moves on to the next endpoint.
                if (!basicAuthHeader.isNullOrBlank()) {
                    // Answer a 407 with the auth header once; give up if it was already sent.
                    proxyAuthenticator { _, response ->
                        if (response.request.header("Proxy-Authorization") != null) null
                        else response.request.newBuilder()
                            .header("Proxy-Authorization", basicAuthHeader)
                            .build()
                    }
                }
            }
            .build()
        // Endpoints are tried in list order until one gives an acceptable body. Errors and
        // timeouts on one endpoint are swallowed.
        for (endpoint in ipCheckEndpoints) {
            try {
                val req = Request.Builder().url(endpoint)
                    .header("Cache-Control", "no-store")
                    .apply {
                        // The Proxy-Authorization header is sent preemptively on plain-HTTP
                        // requests when auth is given, so no 407 round trip is needed for the
                        // first exchange. An HTTPS request would carry it through the tunnel to
                        // the endpoint, so there the authenticator adds it to the CONNECT instead.
                        if (!basicAuthHeader.isNullOrBlank() && !endpoint.startsWith("https:")) {
                            header("Proxy-Authorization", basicAuthHeader)
                        }
                    }
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body?.string()?.trim()
                        // The body is accepted only if it is short and contains no '<', so HTML
                        // error or proxy pages are rejected instead of being taken as an IP.
                        if (!body.isNullOrBlank() && body.length <= 45 && !body.contains("<")) {
                            return body
                        }
                    }
                }
            } catch (_: Exception) { /* try next endpoint */ }
        }
        // Every endpoint failed or returned an unacceptable body.
        return null
    }

    /**
     * Runs the same endpoint loop and body checks as queryIpViaProxy, but through the direct,
     * short-timeout client, so it reports the address seen without any proxy.
     */
    suspend fun fetchDirectIp(): String? = withContext(Dispatchers.IO) {
        for (endpoint in ipCheckEndpoints) {
            try {
                val req = Request.Builder().url(endpoint)
                    .header("Cache-Control", "no-store")
                    .build()
                directIpHttp.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val body = resp.body?.string()?.trim()
                        if (!body.isNullOrBlank() && body.length <= 45 && !body.contains("<")) {
                            // Leaves the whole withContext block with the first acceptable body,
                            // which skips the remaining endpoints.
                            return@withContext body
                        }
                    }
                }
            } catch (_: Exception) {}
        }
        null
    }
}
