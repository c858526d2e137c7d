package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * One terminal's share of a shift's sales, split by payment method.
 */
@Serializable
data class TerminalShiftSummary(
    val terminalId: String,
    val totalSales: Double = 0.0,
    val salesCount: Int = 0,
    val totalDinheiro: Double = 0.0,
    val totalMbway: Double = 0.0
)
