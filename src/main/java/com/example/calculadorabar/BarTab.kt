/*
 * Lists the five screens the app can show, each paired with its title text and Material icon.
 */
package com.example.calculadorabar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.ui.graphics.vector.ImageVector

// Define os ecrãs disponíveis e associa cada um ao seu título e ícone
enum class BarTab(val title: String, val icon: ImageVector) {
    /**
     * The router in Navigation.kt matches on each constant itself rather than its position, so
     * reordering these entries changes no routing.
     */
    CALCULATOR("Caixa", Icons.Default.Calculate),
    PRODUCTS("Produtos", Icons.Default.Inventory),
    STOCKS("Stocks & Faltas", Icons.Default.Assignment),
    HISTORY("Histórico", Icons.Default.History),
    MONITOR("Monitor", Icons.Default.RestaurantMenu)
}
