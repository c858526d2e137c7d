/*
 * Holds a serializable snapshot of one shift: opening float, sales totals split by payment method,
 * drawer total, per-terminal summaries, open state and staff names.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * Every property except shiftId has a default, so kotlinx.serialization accepts encoded data that
 * omits any of them and fills in those defaults.
 */
@Serializable
data class ShiftReportSummary(
    val shiftId: String,
    val shiftDate: String = "",
    val openedAt: String = "",
    val closedAt: String? = null,
    val openedByTerminal: String = "Terminal 1",
    val initialFloat: Double = 0.0,
    val totalSales: Double = 0.0,
    val salesCount: Int = 0,
    val totalDinheiro: Double = 0.0,
    val totalMbway: Double = 0.0,
    val totalInDrawer: Double = 0.0,
    val terminalSummaries: List<TerminalShiftSummary> = emptyList(),
    val isOpen: Boolean = true,
    val cashStaff: String = "",
    val ordersStaff: String = ""
)
