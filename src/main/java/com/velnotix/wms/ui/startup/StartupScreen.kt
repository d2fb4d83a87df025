/*
 * Shows a centred title and a spinner while it works out, once, where startup should lead.
 * StartupViewModel.decideRoute makes the decision, and the screen passes the result to exactly one
 * of three callbacks from the caller, which does the navigating.
 */
package com.velnotix.wms.ui.startup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

@Composable
fun StartupScreen(
    onNeedsLogin: () -> Unit,
    onNeedsPairing: () -> Unit,
    onReady: () -> Unit,
    viewModel: StartupViewModel = hiltViewModel()
) {
    // Keyed on Unit, so the check runs once each time the screen enters composition rather than on
    // every recomposition.
    LaunchedEffect(Unit) {
        // The when covers every StartupRoute value, so adding a route means this needs a new
        // branch.
        when (viewModel.decideRoute()) {
            StartupRoute.LOGIN -> onNeedsLogin()
            StartupRoute.PAIRING -> onNeedsPairing()
            StartupRoute.READY -> onReady()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Northwind Lager",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(32.dp))
        CircularProgressIndicator()
    }
}
