package com.norlarex.app.model

data class ServerLocation(
    val id: String,
    val name: String,
    val city: String,
    val rawCity: String = city,
    val cc: String,
    val group: String,
    val badge: String,
    val extPort: Int = 0,
    val dhost: String,
    val dport: Int,
    val mbps: Int,
    val extraMs: Int,
    val pro: Boolean,
    val free: Boolean,
    val top: Boolean,
    val premium: Boolean,
) {
    val flagEmoji: String get() = ccToFlagEmoji(cc)

    /** Group, else the part of the name before '·', else the name derived from the country code. */
    val countryName: String get() = group.ifBlank {
        // A '·' at index 0 is ignored, so the name never yields an empty country.
        name.indexOf('·').takeIf { it > 0 }?.let { name.substring(0, it).trim() }
            ?: ccToCountryName(cc)
    }

    /** Part of the name after '·', else rawCity, else city. */
    val displayCity: String get() {
        val dot = name.indexOf('·')
        // Requiring dot > 0 ignores a leading '·', and dot + 1 < length ignores a trailing one, so
        // "Germany·" falls back to rawCity.
        if (dot > 0 && dot + 1 < name.length) {
            return name.substring(dot + 1).trim()
        }
        return rawCity.ifBlank { city }
    }

    /**
     * Both speed and latency must meet a tier, e.g. 300 mbps with 50 extraMs gives 3 bars, not 4.
     */
    val speedBars: Int get() = when {
        mbps >= 250 && extraMs <= 35 -> 4
        mbps >= 180 && extraMs <= 80 -> 3
        mbps >= 100 -> 2
        else -> 1
    }

    val coordinates: Pair<Double, Double> get() =
        resolveCoordinates(id, displayCity, cc)
}
