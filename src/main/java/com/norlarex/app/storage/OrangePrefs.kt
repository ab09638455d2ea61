/*
 * Stores the app's settings in one private SharedPreferences file, opened through the application
 * context. Each setting is a property whose getter reads the store with a default and whose setter
 * writes one key with apply(). Values are not cached in memory, so every read goes back to the
 * store. The install id is created the first time it is read, some setters clean their input
 * before saving it, and favourites are changed through a read-modify-write helper.
 */
package com.norlarex.app.storage

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.UUID

class OrangePrefs(context: Context) {
    /**
     * Using the application context means this object holds no reference to the Activity or
     * Service context it was given.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The id is created on first use. A stored value that is null, empty or only whitespace counts
     * as missing, so a new random UUID is saved and returned. Later reads return the saved id.
     */
    val iid: String
        get() {
            val existing = prefs.getString(KEY_IID, null)
            if (!existing.isNullOrBlank()) return existing
            val generated = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_IID, generated).apply()
            return generated
        }

    var proCode: String
        get() = prefs.getString(KEY_PRO_CODE, "") ?: ""
        set(value) {
            // The input is uppercased, then every character outside A-Z and 0-9 is removed. For
            // example, "ab-12 c" is stored as "AB12C". Input made only of punctuation is stored as
            // "", which is also the getter's default.
            val clean = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
            prefs.edit().putString(KEY_PRO_CODE, clean).apply()
        }

    var isPro: Boolean
        get() = prefs.getBoolean(KEY_IS_PRO, false)
        set(value) {
            prefs.edit().putBoolean(KEY_IS_PRO, value).apply()
        }

    var selectedLocationId: String
        get() = prefs.getString(KEY_SELECTED_LOC_ID, "auto") ?: "auto"
        set(value) = prefs.edit().putString(KEY_SELECTED_LOC_ID, value).apply()

    var selectedLocationName: String
        get() = prefs.getString(KEY_SELECTED_LOC_NAME, "Germany · Fastest") ?: "Germany · Fastest"
        set(value) = prefs.edit().putString(KEY_SELECTED_LOC_NAME, value).apply()

    /**
     * The getter returns a copy made with toSet(), so callers never hold the set owned by
     * SharedPreferences. The setter stores whatever set it is given.
     */
    var favourites: Set<String>
        get() = prefs.getStringSet(KEY_FAVOURITES, emptySet())?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_FAVOURITES, value).apply()

    var killSwitchEnabled: Boolean
        get() = prefs.getBoolean(KEY_KILL_SWITCH, false)
        set(value) = prefs.edit().putBoolean(KEY_KILL_SWITCH, value).apply()

    var autoConnectEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CONNECT, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_CONNECT, value).apply()

    var autoStartOnBootEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_START_BOOT, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_START_BOOT, value).apply()

    var mockLocationEnabled: Boolean
        get() = prefs.getBoolean(KEY_MOCK_LOCATION, false)
        set(value) = prefs.edit().putBoolean(KEY_MOCK_LOCATION, value).apply()

    /**
     * This is the only flag here that defaults to true when it has never been written.
     */
    var autoFailoverEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_FAILOVER, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_FAILOVER, value).apply()

    var cachedPx: String
        get() = prefs.getString(KEY_CACHED_PX, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CACHED_PX, value).apply()

    /**
     * Blank input is replaced by the default before saving. Because of this, the three URL and
     * host setters never store a blank string.
     */
    var proxyHost: String
        get() = prefs.getString(KEY_PROXY_HOST, DEFAULT_PROXY_HOST) ?: DEFAULT_PROXY_HOST
        set(value) = prefs.edit().putString(KEY_PROXY_HOST, value.ifBlank { DEFAULT_PROXY_HOST }).apply()

    var upgradeUrl: String
        get() = prefs.getString(KEY_UPGRADE_URL, DEFAULT_UPGRADE_URL) ?: DEFAULT_UPGRADE_URL
        set(value) = prefs.edit().putString(KEY_UPGRADE_URL, value.ifBlank { DEFAULT_UPGRADE_URL }).apply()

    var updateUrlExt: String
        get() = prefs.getString(KEY_UPDATE_URL_EXT, DEFAULT_UPDATE_URL_EXT) ?: DEFAULT_UPDATE_URL_EXT
        set(value) = prefs.edit().putString(KEY_UPDATE_URL_EXT, value.ifBlank { DEFAULT_UPDATE_URL_EXT }).apply()

    /**
     * Defaults to 0 when never written. Neither this setter nor the myCodeMax setter checks one
     * value against the other.
     */
    var myCodeUsed: Int
        get() = prefs.getInt(KEY_MYCODE_USED, 0)
        set(value) = prefs.edit().putInt(KEY_MYCODE_USED, value).apply()

    /**
     * Defaults to 5 when never written.
     */
    var myCodeMax: Int
        get() = prefs.getInt(KEY_MYCODE_MAX, 5)
        set(value) = prefs.edit().putInt(KEY_MYCODE_MAX, value).apply()

    /**
     * Flips membership: an id already in the set is removed, and an absent id is added. The whole
     * set is written back and the new contents are returned. For example, toggling "fr2" on
     * {"de1"} gives {"de1","fr2"}, and toggling it again gives back {"de1"}.
     */
    fun toggleFavourite(locId: String): Set<String> {
        val current = favourites.toMutableSet()
        if (current.contains(locId)) current.remove(locId) else current.add(locId)
        favourites = current
        return current
    }

    /**
     * After this call, cachedPx reads as "" again, which is its default.
     */
    fun clearCachedTokensAndServers() {
        // Only the cached payload is dropped; iid and selected location are kept.
        prefs.edit().remove(KEY_CACHED_PX).apply()
    }

    companion object {
        private const val PREFS_NAME = "orange_vpn_prefs"
        private const val KEY_IID = "iid"
        private const val KEY_PRO_CODE = "proCode"
        private const val KEY_IS_PRO = "userPro"
        private const val KEY_SELECTED_LOC_ID = "selectedLocId"
        private const val KEY_SELECTED_LOC_NAME = "selectedLocName"
        private const val KEY_FAVOURITES = "favourites"
        private const val KEY_KILL_SWITCH = "killSwitch"
        private const val KEY_AUTO_CONNECT = "autoConnectEnabled"
        private const val KEY_AUTO_START_BOOT = "autoStartOnBootEnabled"
        private const val KEY_MOCK_LOCATION = "mockLocationEnabled"
        private const val KEY_AUTO_FAILOVER = "autoFailoverEnabled"
        private const val KEY_CACHED_PX = "cachedPx"
        private const val KEY_PROXY_HOST = "proxyHost"
        private const val KEY_UPGRADE_URL = "upgradeUrl"
        private const val KEY_UPDATE_URL_EXT = "updateUrlExt"
        private const val KEY_MYCODE_USED = "myCodeUsed"
        private const val KEY_MYCODE_MAX = "myCodeMax"
        private const val DEFAULT_PROXY_HOST = "vpn-host.example"
        private const val DEFAULT_UPGRADE_URL = "https://vpn-host.example/vpn-pro"
        private const val DEFAULT_UPDATE_URL_EXT = "https://vpn-host.example"
    }
}
