/*
 * Immutable result value with a required success flag; every other field is optional.
 */
package com.norlarex.app.model

/**
 * When omitted, the strings default to null and the two ports to 0.
 */
data class PrepareResult(
    val ok: Boolean,
    val error: String? = null,
    val id: String? = null,
    val dhost: String? = null,
    val dport: Int = 0,
    val port: Int = 0,
    val px: String? = null,
    val upgradeUrl: String? = null,

    val minExtVersion: String? = null,
    val updateUrlExt: String? = null,
)
