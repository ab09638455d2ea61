/*
 * Routes the app between three full screens from one view-model state: a forced-update gate, the
 * settings page, or the main screen. The state flow is collected with lifecycle awareness, so each
 * new state recomposes this graph and the branch is picked again. The update gate wins over
 * everything else, and the settings page can only show while no update is forced.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.theme.OrangeBgBottom
import com.norlarex.app.ui.NorlaRexMainScreen
import com.norlarex.app.ui.SettingsScreen
import com.norlarex.app.ui.openLink
import com.norlarex.app.ui.components.ComposableSingletonsRoyal3DComponents
import com.norlarex.app.ui.components.Royal3DButton
import com.norlarex.app.viewmodel.NorlaRexViewModel

/** Picks the one screen the state asks for: update gate, settings, or the main screen. */
@Composable
fun HiddenToolsNavGraph() {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner on every
    // recomposition, so the main and settings screens work on one shared state.
    val vm = viewModel<NorlaRexViewModel>()
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Order matters: the forced-update check comes first, so it hides settings even when
    // isSettingsPageOpen is also true.
    when {
        state.isForceUpdateRequired -> UpdateRequiredScreen(state.updateUrlExt)
        state.isSettingsPageOpen -> {
            // Back on the settings page closes it through the view model instead of leaving the
            // activity; the handler exists only while this branch is composed.
            BackHandler { vm.closeSettings() }
            SettingsScreen(state, vm)
        }
        else -> NorlaRexMainScreen(state, vm)
    }
}

/**
 * Blocking screen with no route back into the app; its only action opens updateUrl through
 * openLink.
 */
@Composable
private fun UpdateRequiredScreen(updateUrl: String) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OrangeBgBottom)
            .systemBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(96.dp).clip(RoundedCornerShape(24.dp))) {
            ComposableSingletonsRoyal3DComponents.logoImage()
        }
        Spacer(Modifier.height(20.dp))
        Text(stringResource(R.string.update_required_title), style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.update_required_subtitle),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // The context is captured from composition, and openLink starts an ACTION_VIEW activity
        // for the update link.
        Royal3DButton(
            text = stringResource(R.string.update_now_button),
            onClick = { openLink(context, updateUrl) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
