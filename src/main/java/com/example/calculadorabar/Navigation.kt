/*
 * Keeps track of which screen is showing and replaces the whole content to match it. One
 * BarViewModel is obtained here and passed to every screen except the monitor, so those screens
 * share its state. Each screen gets callbacks that only set the current tab, so the calculator is
 * the hub that opens the other four and the screen each one returns to.
 */
package com.example.calculadorabar

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.calculadorabar.ui.BarViewModel
import com.example.calculadorabar.ui.CalculatorScreen
import com.example.calculadorabar.ui.HistoryScreen
import com.example.calculadorabar.ui.OrdersMonitorScreen
import com.example.calculadorabar.ui.ProductsManageScreen
import com.example.calculadorabar.ui.StockAndNotesScreen
import androidx.compose.runtime.Composable

@Composable
fun MainNavigation() {
    // viewModel() ties the instance to the hosting activity, so the same one survives
    // recomposition and configuration changes and is reused across tab switches.
    val barViewModel: BarViewModel = viewModel()

    // remember keeps the tab only across recompositions, so when the activity is recreated the app
    // shows CALCULATOR again.
    var currentTab by remember { mutableStateOf(BarTab.CALCULATOR) }

    Surface(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Roteador de telas
        when (currentTab) {
            BarTab.CALCULATOR -> CalculatorScreen(
                viewModel = barViewModel,
                onManageProductsClick = { currentTab = BarTab.PRODUCTS },
                onHistoryClick = { currentTab = BarTab.HISTORY },
                onOpenMonitor = { currentTab = BarTab.MONITOR },
                onOpenStocks = { currentTab = BarTab.STOCKS }
            )

            BarTab.PRODUCTS -> ProductsManageScreen(
                viewModel = barViewModel,
                onBack = { currentTab = BarTab.CALCULATOR }
            )

            BarTab.STOCKS -> StockAndNotesScreen(
                viewModel = barViewModel,
                onBack = { currentTab = BarTab.CALCULATOR }
            )

            BarTab.HISTORY -> HistoryScreen(
                viewModel = barViewModel,
                onBack = { currentTab = BarTab.CALCULATOR }
            )

            // The monitor takes no view model, so it gets none of the state the other screens
            // share.
            BarTab.MONITOR -> OrdersMonitorScreen(
                onBackToCalculator = { currentTab = BarTab.CALCULATOR }
            )
        }
    }
}
