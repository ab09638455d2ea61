/*
 * Builds a fixed list of seven server locations that all point at one default proxy host and
 * differ only in their data and port.
 */
package com.norlarex.app.model

import com.norlarex.app.network.OrangeApiClient

/** The built-in list shown before the first catalog load and kept while the backend can't be reached. */
object DefaultServerCatalog {
    /**
     * Derives the repeated fields from the arguments. The name joins country and city with a
     * middle dot, the badge is the upper-case code, both ports are the same, and free and premium
     * follow pro. For example, the London entry gets badge "GB", free false and premium true.
     */
    private fun loc(id: String, cc: String, country: String, city: String, dport: Int, mbps: Int, extraMs: Int, pro: Boolean, top: Boolean) =
        ServerLocation(
            id = id, name = "$country · $city", city = city, cc = cc, group = country, badge = cc.uppercase(),
            extPort = dport, dhost = OrangeApiClient.DEFAULT_PROXY_HOST, dport = dport, mbps = mbps, extraMs = extraMs,
            pro = pro, free = !pro, top = top, premium = pro,
        )

    /**
     * Each call builds a new list. The first three entries are free and the last four are pro, and
     * Frankfurt and London are marked top.
     */
    fun fallbackServers(): List<ServerLocation> = listOf(
        loc("de-fra", "de", "Germany", "Frankfurt", 8001, 320, 18, pro = false, top = true),
        loc("nl-ams", "nl", "Netherlands", "Amsterdam", 8002, 280, 24, pro = false, top = false),
        loc("us-nyc", "us", "United States", "New York", 8003, 210, 70, pro = false, top = false),
        loc("gb-lon", "gb", "United Kingdom", "London", 8004, 300, 22, pro = true, top = true),
        loc("fr-par", "fr", "France", "Paris", 8005, 190, 30, pro = true, top = false),
        loc("sg-sin", "sg", "Singapore", "Singapore", 8006, 240, 90, pro = true, top = false),
        loc("jp-tyo", "jp", "Japan", "Tokyo", 8007, 150, 110, pro = true, top = false),
    )
}
