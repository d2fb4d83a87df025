/*
 * Routes hardware keys through the scanner collector before normal dispatch, and starts or stops
 * the DataWedge bridge with the activity's foreground state. Keys the collector consumes are held
 * back. A timer posted on the decor view hands them on once no further consumed key arrives within
 * the collector's timeout. The Compose content mirrors three display preferences into state and
 * keeps them current through a change listener. It applies them to the system bars, the soft-input
 * mode and a composition local, and sends the user to login with an empty back stack whenever the
 * token manager reports an auth failure.
 */
package com.velnotix.wms

import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.compose.rememberNavController
import com.velnotix.wms.data.DataWedgeBridge
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.ui.WmsNavGraph
import com.velnotix.wms.ui.components.LocalSuppressKeyboard
import com.velnotix.wms.ui.theme.VelnoTixWmsTheme
import com.velnotix.wms.ui.theme.ThemeMode
import dagger.hilt.android.AndroidEntryPoint
import de.velnotix.shared.wawi.WaWiTokenManager
import javax.inject.Inject

/**
 * Einstiegs-Activity: reicht Hardware-Tasten zuerst an den
 * [com.velnotix.wms.data.ScannerKeyEventCollector] weiter, steuert
 * DataWedge im Lifecycle und hostet die Compose-Navigation.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Hilt injects these three fields during super.onCreate, so none of them may be read before
     * it.
     */
    @Inject lateinit var dataWedgeBridge: DataWedgeBridge
    @Inject lateinit var scannerKeys: ScannerKeyEventCollector
    @Inject lateinit var tokenManager: WaWiTokenManager

    // Hands the held keys of a burst that ended without a scan on to the focused view.
    private val releaseHeldKeys = Runnable { scannerKeys.releaseHeldKeys().forEach { super.dispatchKeyEvent(it) } }

    /**
     * Returning true stops the event here; only super.dispatchKeyEvent delivers it to the focused
     * view.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Erst Scanner-Auswertung.
        // Falls der Collector das Event "konsumiert", verschlucken wir
        // den Default-Dispatch — sonst landet der Key im fokussierten
        // View und die Zeichen erscheinen als Tipp-Text. Gehaltene Tasten
        // ohne Scan folgen nach der Pause oder vor der nächsten anderen Taste.
        val consumed = scannerKeys.onKeyEvent(event)
        if (consumed) {
            // Removing before reposting restarts the timer on every consumed key, so with keys at
            // 0, 10 and 20 ms, held keys are released one timeout after 20 ms rather than after 0
            // ms.
            window.decorView.removeCallbacks(releaseHeldKeys)
            window.decorView.postDelayed(releaseHeldKeys, ScannerKeyEventCollector.INTER_KEY_TIMEOUT_MS)
            return true
        }
        // A non-modifier key down flushes the held keys first so they reach the view ahead of this
        // key in their original order; key ups and modifier keys leave them pending.
        if (event.action == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(event.keyCode)) releaseHeldKeys.run()
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // The bridge runs only between onResume and onPause.
        dataWedgeBridge.start()
    }

    override fun onPause() {
        super.onPause()
        dataWedgeBridge.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The two boolean settings default to true when missing.
            val displayPrefs = getSharedPreferences("display_settings", MODE_PRIVATE)
            // remember keeps each state across recompositions, so prefs are read only when the
            // content first composes; later changes arrive through the listener.
            val hideSystemBars = remember {
                mutableStateOf(
                    displayPrefs.getBoolean("hide_system_bars", true),
                )
            }
            val themeMode = remember {
                mutableStateOf(readThemeMode(displayPrefs))
            }
            val suppressKeyboard = remember {
                mutableStateOf(
                    displayPrefs.getBoolean("suppress_soft_keyboard", true),
                )
            }

            DisposableEffect(Unit) {
                // Keys other than the three matched ones are ignored.
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, k ->
                    when (k) {
                        "suppress_soft_keyboard" -> suppressKeyboard.value =
                            p.getBoolean("suppress_soft_keyboard", true)
                        "theme_mode" -> themeMode.value = readThemeMode(p)
                        "hide_system_bars" -> hideSystemBars.value =
                            p.getBoolean("hide_system_bars", true)
                    }
                }
                // SharedPreferences keeps listeners only weakly; the onDispose lambda captures
                // this one and so keeps it reachable until it is unregistered.
                displayPrefs.registerOnSharedPreferenceChangeListener(listener)
                onDispose {
                    displayPrefs.unregisterOnSharedPreferenceChangeListener(listener)
                }
            }

            LaunchedEffect(hideSystemBars.value) {
                val ctrl = WindowCompat.getInsetsController(window, window.decorView)
                // With bars hidden, a swipe shows them only temporarily.
                ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (hideSystemBars.value) ctrl.hide(WindowInsetsCompat.Type.systemBars())
                else ctrl.show(WindowInsetsCompat.Type.systemBars())
            }
            LaunchedEffect(suppressKeyboard.value) {
                val mode = if (suppressKeyboard.value) {
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                } else {
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                }
                // ADJUST_NOTHING is set in both cases, so the window is never resized or panned
                // for the keyboard.
                window.setSoftInputMode(mode or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }

            VelnoTixWmsTheme(themeMode = themeMode.value) {
                // Descendants read the current suppress-keyboard flag through this local and
                // recompose when it changes.
                CompositionLocalProvider(
                    LocalSuppressKeyboard provides suppressKeyboard.value,
                ) {
                    val nav = rememberNavController()

                    // Keyed on Unit, the collection runs for as long as this content stays
                    // composed.
                    LaunchedEffect(Unit) {
                        tokenManager.authFailed.collect {
                            tokenManager.clearTokens()
                            nav.navigate("login") {
                                // Clearing up to and including the graph empties the back stack,
                                // so Back from login cannot return to screens that needed the
                                // discarded tokens.
                                popUpTo(nav.graph.id) { inclusive = true }
                                // This avoids stacking a second login screen when several failures
                                // arrive while login is already on top.
                                launchSingleTop = true
                            }
                        }
                    }

                    Surface(modifier = Modifier.fillMaxSize()) {
                        Scaffold { inner ->
                            Surface(modifier = Modifier.padding(inner)) {
                                WmsNavGraph(nav)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing value or an unknown name, e.g. "foo", makes valueOf throw; runCatching turns that
     * into FOLLOW_SYSTEM. The match is case-sensitive.
     */
    private fun readThemeMode(p: SharedPreferences): ThemeMode {
        val raw = p.getString("theme_mode", "FOLLOW_SYSTEM")
        return runCatching { ThemeMode.valueOf(raw ?: "FOLLOW_SYSTEM") }
            .getOrDefault(ThemeMode.FOLLOW_SYSTEM)
    }
}
