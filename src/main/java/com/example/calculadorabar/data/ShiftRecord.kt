/*
 * Holds one bar shift as an immutable value; defaults describe a newly opened shift with no close
 * time and zero float or sales.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can encode this, and decoding fills defaulted fields when input omits
 * them.
 */
@Serializable
data class ShiftRecord(
    val id: String,
    val openTimestamp: Long,
    val closeTimestamp: Long? = null,
    val shiftDate: String = "",
    val initialFloat: Double = 0.0,
    val totalSales: Double = 0.0,
    val salesCount: Int = 0,
    val isOpen: Boolean = true,
    val openedByTerminal: String = "Terminal 1",
    val cashStaff: String = "",
    val ordersStaff: String = ""
)
