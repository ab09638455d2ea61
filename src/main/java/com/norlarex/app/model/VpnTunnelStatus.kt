/*
 * Defines the four states a VPN tunnel can be in.
 */
package com.norlarex.app.model

enum class VpnTunnelStatus {
    DISCONNECTED,
    CONNECTING,
    FAILOVER,
    CONNECTED,
}
