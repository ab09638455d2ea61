/*
 * Copies each session-duration value from a Long flow into the view model's UI state.
 */
package com.norlarex.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class NorlaRexViewModelSessionSecondsCollector(private val model: NorlaRexViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        model._uiState.update { it.copy(sessionSeconds = value) }
    }
}
