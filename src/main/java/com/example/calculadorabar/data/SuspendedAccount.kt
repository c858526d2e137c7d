/*
 * Records a customer's sale items, total, terminal and note under an id and timestamp, encodable
 * with kotlinx.serialization.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * Decoding accepts data without terminalId or note and fills in their defaults; total is stored,
 * not computed from items.
 */
@Serializable
data class SuspendedAccount(
    val id: String,
    val customerName: String,
    val timestamp: Long,
    val terminalId: String = "Terminal 1",
    val items: List<SaleItem>,
    val total: Double,
    val note: String = ""
)
