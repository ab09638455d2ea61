/*
 * Copies a kill-switch lockdown Boolean flow into the view model's UI state and shows a lockdown
 * banner while the flag is true.
 */
package com.norlarex.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NorlaRexViewModelKillSwitchLockdownCollector(private val model: NorlaRexViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model._uiState.update {
            it.copy(
                isKillSwitchLockdownActive = value,
                statusBannerMessage = if (value) {
                    "Kill Switch Locked: Network traffic blocked while reconnecting VPN…"
                } else {
                    // When lockdown turns off, the current banner is kept rather than cleared.
                    it.statusBannerMessage
                }
            )
        }
    }
}
