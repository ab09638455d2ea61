/*
 * Checks the derived display properties of ServerLocation: country name, city, speed bars, map
 * coordinates and flag. Each case varies only the inputs that the property reads, and the cases
 * follow its order of fallbacks.
 */
package com.norlarex.app.model

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerLocationTest {
    /**
     * Builds a location that varies only in name, group, city, cc, mbps and extraMs; every other
     * field is held fixed.
     */
    private fun loc(name: String, group: String = "", city: String = "", cc: String = "de", mbps: Int = 250, extraMs: Int = 20) =
        ServerLocation(
            id = "x", name = name, city = city, cc = cc, group = group, badge = "", dhost = "h", dport = 1,
            mbps = mbps, extraMs = extraMs, pro = false, free = true, top = false, premium = false,
        )

    @Test
    fun countryNameComesFromGroupThenNameThenCode() {
        // The group wins over the name. With no group, the text before "·" is used. If that text
        // is empty, the country code is mapped to a name. An unmapped code comes back upper-cased,
        // as "qq" gives "QQ".
        assertEquals("Deutschland", loc("Germany · Berlin", group = "Deutschland").countryName)
        assertEquals("Germany", loc("Germany · Berlin").countryName)
        assertEquals("Netherlands", loc("·Amsterdam", cc = "nl").countryName)
        assertEquals("QQ", loc("Somewhere", cc = "qq").countryName)
    }

    @Test
    fun displayCityComesFromNameThenRawCity() {
        // The text after "·" wins over the city field; an empty part after "·" falls back to the
        // city.
        assertEquals("Berlin", loc("Germany · Berlin", city = "Frankfurt").displayCity)
        assertEquals("Frankfurt", loc("Germany·", city = "Frankfurt").displayCity)
    }

    @Test
    fun speedBarsNeedSpeedAndLatency() {
        // Worked cases: 250 Mbps at 35 ms gives 4 bars, 300 at 50 gives 3, 300 at 90 gives 2. At
        // 99 Mbps only 1 bar is shown even with 0 ms, so low speed alone caps the count.
        assertEquals(4, loc("a", mbps = 250, extraMs = 35).speedBars)
        assertEquals(3, loc("a", mbps = 300, extraMs = 50).speedBars)
        assertEquals(2, loc("a", mbps = 300, extraMs = 90).speedBars)
        assertEquals(1, loc("a", mbps = 99, extraMs = 0).speedBars)
    }

    @Test
    fun coordinatesFollowCityThenCountryThenDefault() {
        // Tokyo has its own coordinates. Osaka does not, so it gets the country's coordinates. An
        // unknown city and code get the same fixed default.
        assertEquals(35.6762 to 139.6503, loc("Japan · Tokyo", cc = "jp").coordinates)
        assertEquals(36.2048 to 138.2529, loc("Japan · Osaka", cc = "jp").coordinates)
        assertEquals(50.1109 to 8.6821, loc("Nowhere · Nowhere", cc = "qq").coordinates)
    }

    @Test
    fun flagIsBuiltFromTwoLettersElseGlobe() {
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", loc("a", cc = "de").flagEmoji)
        // A one-letter code cannot form a flag, so the globe symbol is used.
        assertEquals("\uD83C\uDF10", loc("a", cc = "d").flagEmoji)
    }
}
