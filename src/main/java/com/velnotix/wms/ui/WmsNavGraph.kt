/*
 * Builds the app's single navigation graph, mapping each string route to a screen and giving that
 * screen callbacks that move to other routes. Startup chooses login, pairing or landing. Login
 * leads to pairing and pairing leads to landing, each through replace, so Back cannot return to
 * these setup steps. Landing acts as the hub: task screens are pushed on top of it with navigate
 * and leave with popBackStack. Route strings in the composable declarations must match the strings
 * passed to navigate, because navigating to an unknown route throws at runtime.
 */
package com.velnotix.wms.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.velnotix.wms.ui.adjustment.AdjustmentDirection
import com.velnotix.wms.ui.adjustment.StockAdjustmentMdeScreen
import com.velnotix.wms.ui.articleinfo.ArticleInfoScreen
import com.velnotix.wms.ui.label.LabelPrintScreen
import com.velnotix.wms.ui.landing.LandingScreen
import com.velnotix.wms.ui.login.LoginScreen
import com.velnotix.wms.ui.packing.PackScreen
import com.velnotix.wms.ui.pairing.PairingScreen
import com.velnotix.wms.ui.picking.PickingScreen
import com.velnotix.wms.ui.purchaseorder.SupplierOrderScreen
import com.velnotix.wms.ui.receipt.ReceiptScreen
import com.velnotix.wms.ui.returns.ReturnAcceptanceScreen
import com.velnotix.wms.ui.settings.SettingsScreen
import com.velnotix.wms.ui.startup.StartupScreen
import com.velnotix.wms.ui.stocktake.StocktakeScreen
import com.velnotix.wms.ui.transfer.TransferScreen
import com.velnotix.wms.ui.wave.WaveScreen

/**
 * The controller defaults to one remembered in this composition. A caller can pass its own
 * controller to observe or drive navigation from outside the graph.
 */
@Composable
fun WmsNavGraph(nav: NavHostController = rememberNavController()) {
    // Every launch enters through startup, so the login and pairing checks run before any work
    // screen is shown.
    NavHost(navController = nav, startDestination = "startup") {
        composable("startup") {
            StartupScreen(
                onNeedsLogin = { nav.replace("login") },
                onNeedsPairing = { nav.replace("pairing") },
                onReady = { nav.replace("landing") },
            )
        }

        composable("login") {
            // A successful login always continues to pairing rather than straight to landing,
            // leaving the pairing screen to finish setup.
            LoginScreen(onLoggedIn = { nav.replace("pairing") })
        }

        composable("pairing") {
            PairingScreen(onPaired = { nav.replace("landing") })
        }

        composable("landing") {
            // onLogin uses replace, so returning to login discards landing and any task screens
            // still on the stack. Every other entry pushes its screen on top of landing.
            LandingScreen(
                onLogin = { nav.replace("login") },
                onReceipt = { nav.navigate("receipt") },
                onTransfer = { nav.navigate("transfer") },
                onStocktake = { nav.navigate("stocktake") },
                onAdjustmentPlus = { nav.navigate("adjustment_plus") },
                onAdjustmentMinus = { nav.navigate("adjustment_minus") },
                onReturnAcceptance = { nav.navigate("return_acceptance") },
                onSupplierOrder = { nav.navigate("supplier_order") },
                onPicking = { nav.navigate("picking") },
                onWave = { nav.navigate("wave") },
                onPacking = { nav.navigate("packing") },
                onArticleInfo = { nav.navigate("article_info") },
                onLabelPrint = { nav.navigate("label_print") },
                onSettings = { nav.navigate("settings") },
            )
        }

        composable("receipt") {
            // Each task screen is pushed directly from landing. Popping one entry therefore
            // returns to landing, for example landing then receipt, and onBack goes back to
            // landing.
            ReceiptScreen(onBack = { nav.popBackStack() })
        }

        composable("transfer") {
            TransferScreen(onBack = { nav.popBackStack() })
        }

        composable("stocktake") {
            StocktakeScreen(onBack = { nav.popBackStack() })
        }

        composable("label_print") {
            LabelPrintScreen(onBack = { nav.popBackStack() })
        }

        composable("settings") {
            SettingsScreen(onBack = { nav.popBackStack() })
        }

        composable("adjustment_plus") {
            // One screen serves two routes. The route fixes the direction, INCREASE here and
            // DECREASE below, so landing chooses plus or minus only by the route it navigates to.
            StockAdjustmentMdeScreen(direction = AdjustmentDirection.INCREASE, onBack = { nav.popBackStack() })
        }

        composable("adjustment_minus") {
            StockAdjustmentMdeScreen(direction = AdjustmentDirection.DECREASE, onBack = { nav.popBackStack() })
        }

        composable("return_acceptance") {
            ReturnAcceptanceScreen(onBack = { nav.popBackStack() })
        }

        composable("supplier_order") {
            SupplierOrderScreen(onBack = { nav.popBackStack() })
        }

        composable("picking") {
            PickingScreen(onBack = { nav.popBackStack() })
        }

        composable("wave") {
            WaveScreen(onBack = { nav.popBackStack() })
        }

        composable("packing") {
            PackScreen(onBack = { nav.popBackStack() })
        }

        composable("article_info") {
            ArticleInfoScreen(onBack = { nav.popBackStack() })
        }
    }
}

// Navigates to the route while clearing the whole back stack.
private fun NavHostController.replace(route: String) {
    // Popping the graph inclusively removes every entry, also after startup has left the back
    // stack (a popUpTo target not on the stack is ignored), so Back never returns to a replaced screen.
    navigate(route) {
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}
