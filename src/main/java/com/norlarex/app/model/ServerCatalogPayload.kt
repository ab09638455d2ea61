/*
 * Immutable payload in which every field has a default, so an instance can be built with no
 * arguments.
 */
package com.norlarex.app.model

/**
 * By default, freeTier is true, pro and forceUpdate are false, myCodeMax is 5 and servers is an
 * empty list.
 */
data class ServerCatalogPayload(
    val proxyHost: String = "service.example",
    val minExtVersion: String = "1.0.0",
    val updateUrlExt: String = "https://service.example",
    val upgradeUrl: String = "https://service.example/pro",
    val forceUpdate: Boolean = false,
    val pro: Boolean = false,
    val freeTier: Boolean = true,
    val myCode: String? = null,
    val myCodeUsed: Int = 0,
    val myCodeMax: Int = 5,
    val px: String? = null,
    val announceText: String? = null,
    val announceUrl: String? = null,
    val servers: List<ServerLocation> = emptyList(),
)
