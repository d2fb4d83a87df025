/*
 * Shows device pairing progress from PairingViewModel's state and calls onPaired once isPaired
 * turns true. The registering indicator, the paired device name and an error with a retry button
 * render independently, so several can appear together. Retrying calls register on the view model.
 */
package com.velnotix.wms.ui.pairing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun PairingScreen(
    onPaired: () -> Unit,
    viewModel: PairingViewModel = hiltViewModel()
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Also fires for the first state when the device was already paired.
    LaunchedEffect(state.isPaired) {
        // Keyed on isPaired, the effect restarts whenever the flag changes, but only a true value
        // navigates.
        if (state.isPaired) onPaired()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Gerät koppeln", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        // The spinner and its text follow isRegistering alone.
        if (state.isRegistering) {
            Text("Gerät wird registriert …")
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator()
        }
        state.deviceName?.let { Text("Gekoppelt als $it") }
        // Retry is only offered alongside an error message and calls register again.
        state.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(16.dp))
            Button(onClick = viewModel::register) { Text("Erneut versuchen") }
        }
    }
}
