/*
 * Renders the login form as a Compose screen driven entirely by the uiState of LoginViewModel.
 * Each field, message and button reads from that one state snapshot, and each user action is
 * forwarded to a view model method instead of changing local state. The screen is left only
 * through onLoggedIn, which fires once the state carries a logged-in e-mail. The loading and
 * googleLoading flags together disable the inputs and the sign-in buttons, so one sign-in cannot
 * start while another is running. The verification resend, the tenant choice and the Google button
 * appear only when their state fields ask for them.
 */
package com.velnotix.wms.ui.login

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnotix.wms.R
import com.velnotix.wms.ui.components.BISTextField
import de.velnotix.shared.wawi.WaWiTenantOption

/**
 * The viewModel parameter defaults to the instance obtained through hiltViewModel for the current
 * owner, so callers normally pass only onLoggedIn.
 */
@Composable
fun LoginScreen(
    onLoggedIn: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state emission triggers a recomposition of everything below.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Navigation, sobald ein Benutzer eingeloggt ist – egal ob über E-Mail/Passwort
    // oder Google Sign-In.
    LaunchedEffect(state.loggedInUserEmail) {
        // The effect is keyed on the e-mail, so it restarts only when that value changes.
        // onLoggedIn therefore runs once per newly logged-in e-mail instead of on every
        // recomposition, and a null value does nothing.
        if (state.loggedInUserEmail != null) onLoggedIn()
    }

    // BoxWithConstraints supplies maxWidth for the form width. For example, 600 dp gives 200 dp,
    // which is raised to 280 dp; 1200 dp gives 400 dp unchanged; 1800 dp gives 600 dp, which is
    // capped at 480 dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Formularbreite: ein Drittel der verfügbaren Breite, begrenzt auf 280–480 dp.
        // Die Logo- und Titel-Elemente bleiben auf voller Breite in der Mitte.
        val formWidth = (maxWidth / 3f).coerceAtLeast(280.dp).coerceAtMost(480.dp)
        // verticalScroll keeps every control reachable when the keyboard, messages or a long
        // tenant list make the content taller than the screen. Because padding comes after the
        // scroll modifier, the padding scrolls together with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription marks the logo as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(R.drawable.ic_velnotix_lager_logo),
                contentDescription = null,
                modifier = Modifier.size(120.dp)
            )
            Spacer(Modifier.height(16.dp))
            Text("VelnoTix Lager", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Mit BIS-ERP Konto anmelden", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(32.dp))

            Column(
                modifier = Modifier.width(formWidth),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The field shows state.email and sends each keystroke to onEmailChange, so the
                // text only updates after the view model writes it back into the state. The field
                // is disabled while either sign-in is running.
                BISTextField(
                    value = state.email,
                    onValueChange = viewModel::onEmailChange,
                    label = "E-Mail",
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !state.loading && !state.googleLoading,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                Spacer(Modifier.height(12.dp))
                // PasswordVisualTransformation only masks the display; state.password still holds
                // the plain text that login uses.
                BISTextField(
                    value = state.password,
                    onValueChange = viewModel::onPasswordChange,
                    label = "Passwort",
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !state.loading && !state.googleLoading,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )

                // "Passwort vergessen?" direkt unter dem Passwortfeld.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // The button is also disabled while its own request runs, so repeated taps
                    // cannot send several reset requests. The spinner replaces the label inside
                    // the same button, so the layout does not shift.
                    TextButton(
                        onClick = viewModel::forgotPassword,
                        enabled = !state.forgotPasswordInProgress && !state.loading && !state.googleLoading
                    ) {
                        if (state.forgotPasswordInProgress) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text("Passwort vergessen?")
                    }
                }

                // error and info are separate fields, so both can be shown at the same time: the
                // error in the theme's error colour and the info below it in the primary colour.
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                }
                state.info?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                }

                // Solange die E-Mail (noch) nicht bestätigt wurde:
                // Button, um die Bestätigungsmail erneut anzufordern.
                if (state.emailNotVerified) {
                    // As with the password reset, the button is blocked while its own request or
                    // any sign-in is in progress.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        TextButton(
                            onClick = viewModel::resendVerification,
                            enabled = !state.resendInProgress && !state.loading && !state.googleLoading
                        ) {
                            if (state.resendInProgress) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            else Text("Bestätigungsmail erneut senden")
                        }
                    }
                }

                // Sind mehrere Mandanten mit denselben Anmeldedaten vorhanden, erscheint hier
                // eine Auswahl.
                state.tenantOptions?.let { options ->
                    Spacer(Modifier.height(8.dp))
                    // Shown whenever tenantOptions is non-null. Even an empty list would show this
                    // prompt and the back button without any choices.
                    Text(
                        "Ihr Konto gehört zu mehreren Mandanten. Bei welchem möchten Sie sich anmelden?",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(4.dp))
                    // Each option gets its own button, and a tap passes only that option's
                    // tenantId to selectTenant.
                    options.forEach { option ->
                        OutlinedButton(
                            onClick = { viewModel.selectTenant(option.tenantId) },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            enabled = !state.loading && !state.googleLoading
                        ) {
                            // When companyName is null, the raw tenantId is shown as the label.
                            Text(option.companyName ?: option.tenantId)
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        // This is the only control in the form that stays enabled during loading,
                        // so the choice can be dismissed at any time.
                        TextButton(onClick = viewModel::dismissTenantSelection) { Text("Zurück") }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // The main login button is disabled during both sign-in kinds. It keeps a fixed 48
                // dp height, so swapping the label for the spinner does not resize it.
                Button(
                    onClick = viewModel::login,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !state.loading && !state.googleLoading
                ) {
                    if (state.loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Text("Anmelden")
                }

                // Google Sign-In nur anbieten, wenn es verfügbar ist.
                if (state.googleSignInAvailable) {
                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        HorizontalDivider(modifier = Modifier.weight(1f))
                        Text("oder", modifier = Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        HorizontalDivider(modifier = Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(16.dp))
                    // signInWithGoogle needs an Activity. If LocalContext is not an Activity, the
                    // safe cast yields null and the click does nothing. The fixed white container
                    // and dark content colours do not follow the app theme.
                    OutlinedButton(
                        onClick = { (context as? Activity)?.let(viewModel::signInWithGoogle) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !state.loading && !state.googleLoading,
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = Color(0xFF3C4043))
                    ) {
                        // The full-width Box centres either the spinner or the logo-and-label row,
                        // so both states sit in the same place inside the button.
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            if (state.googleLoading) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Image(painter = painterResource(R.drawable.ic_google_g), contentDescription = null, modifier = Modifier.size(20.dp))
                                    Spacer(Modifier.width(12.dp))
                                    Text("Mit Google anmelden", fontWeight = FontWeight.Medium)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
