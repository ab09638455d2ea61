package com.norlarex.app.model

import java.util.Locale

/** The flag emoji of a two-letter country code, from its two regional-indicator letters; else a globe. */
fun ccToFlagEmoji(cc: String): String {
    val code = cc.trim().uppercase(Locale.ROOT)
    // Anything other than exactly two ASCII letters after trimming, such as "" or "usa", gives the
    // globe.
    if (code.length != 2 || !code.all { it in 'A'..'Z' }) return "\uD83C\uDF10"
    // Each letter maps to its regional indicator symbol: 'D' is 0x1F1E6 + 3 = 0x1F1E9, so "de"
    // yields the pair that renders as the German flag.
    return code.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}

/** The English name of a country code; an unknown code gives the code upper-cased. */
fun ccToCountryName(cc: String): String {
    val code = cc.trim().uppercase(Locale.ROOT)
    // The Locale has an empty language. When no name is known, getDisplayCountry returns the code
    // itself, and the next line checks for that.
    val name = Locale("", code).getDisplayCountry(Locale.ENGLISH)
    // For example, "us" gives "United States" and "zz" gives "ZZ".
    return if (name.isBlank() || name == code) code else name
}

/** Latitude and longitude of the city, else of the country, else a fixed default. */
@Suppress("UNUSED_PARAMETER")
fun resolveCoordinates(id: String, city: String, cc: String): Pair<Double, Double> =
    CITY_COORDINATES[city.trim().lowercase(Locale.ROOT)]
        ?: COUNTRY_COORDINATES[cc.trim().lowercase(Locale.ROOT)]
        ?: DEFAULT_COORDINATES

/**
 * Used when neither the city nor the country matches. It equals the Frankfurt entry.
 */
private val DEFAULT_COORDINATES = 50.1109 to 8.6821

/**
 * Keys are lower-case city names. Lookups trim and lower-case the input, so " New York" matches.
 */
private val CITY_COORDINATES = mapOf(
    "frankfurt" to (50.1109 to 8.6821),
    "berlin" to (52.5200 to 13.4050),
    "amsterdam" to (52.3676 to 4.9041),
    "paris" to (48.8566 to 2.3522),
    "london" to (51.5074 to -0.1278),
    "stockholm" to (59.3293 to 18.0686),
    "new york" to (40.7128 to -74.0060),
    "los angeles" to (34.0522 to -118.2437),
    "toronto" to (43.6532 to -79.3832),
    "singapore" to (1.3521 to 103.8198),
    "tokyo" to (35.6762 to 139.6503),
    "sydney" to (-33.8688 to 151.2093),
)

/**
 * Keyed by lower-case two-letter code, and consulted only when the city is not found.
 */
private val COUNTRY_COORDINATES = mapOf(
    "de" to (51.1657 to 10.4515),
    "nl" to (52.1326 to 5.2913),
    "fr" to (46.2276 to 2.2137),
    "gb" to (55.3781 to -3.4360),
    "se" to (60.1282 to 18.6435),
    "us" to (37.0902 to -95.7129),
    "ca" to (56.1304 to -106.3468),
    "sg" to (1.3521 to 103.8198),
    "jp" to (36.2048 to 138.2529),
    "au" to (-25.2744 to 133.7751),
)
