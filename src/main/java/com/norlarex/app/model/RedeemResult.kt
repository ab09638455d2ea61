/*
 * Immutable result in which only ok is required, and max defaults to 5.
 */
package com.norlarex.app.model

data class RedeemResult(
    val ok: Boolean,
    val pro: Boolean = false,
    val code: String? = null,
    val devices: Int = 0,
    val max: Int = 5,
    val error: String? = null,
)
