/*
 * Writes each tunnel status from a flow into the view model's UI state, then runs side effects for
 * two states. On connect it pushes mock coordinates if mock location is enabled, and on disconnect
 * it refreshes the direct IP.
 */
package com.norlarex.app.viewmodel

import com.norlarex.app.model.VpnTunnelStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NorlaRexViewModelTunnelStatusCollector(private val model: NorlaRexViewModel) : FlowCollector<VpnTunnelStatus> {
    override suspend fun emit(value: VpnTunnelStatus) {
        // The state is written first, so the side effects below read the new tunnel status.
        model._uiState.update { it.copy(tunnelStatus = value) }
        when (value) {
            VpnTunnelStatus.CONNECTED -> {
                if (model._uiState.value.mockLocationEnabled) {
                    model.pushMockCoordinatesForSelectedServer()
                }
            }
            VpnTunnelStatus.DISCONNECTED -> {
                model.refreshDirectIp()
            }
            else -> {}
        }
    }
}
