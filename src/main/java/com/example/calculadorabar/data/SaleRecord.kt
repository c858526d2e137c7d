/*
 * Holds one completed sale, with its items, total, amount paid and change, as a serializable
 * record.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding.
 */
@Serializable
data class SaleRecord(
    val id: String,
    val timestamp: Long,
    val shiftId: String? = null,
    val terminalId: String = "Terminal 1",
    val customerName: String = "",
    val paymentMethod: String = "DINHEIRO",
    val items: List<SaleItem>,
    val total: Double,
    val paid: Double,
    val change: Double
)
