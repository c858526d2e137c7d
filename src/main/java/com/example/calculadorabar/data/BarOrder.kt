/*
 * Holds one bar order as an immutable serializable record, with optional sale and shift links and
 * nullable satisfaction times.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent, but id, customerName, itemsSummary, createdAt
 * and timestamp must be present.
 */
@Serializable
data class BarOrder(
    val id: String,
    val saleId: String? = null,
    val shiftId: String? = null,
    val customerName: String,
    val terminalId: String = "Terminal 1",
    val paymentMethod: String = "DINHEIRO",
    val itemsSummary: String,
    val totalPrice: Double = 0.0,
    val status: String = "PENDENTE",
    val createdAt: String,
    val timestamp: Long,
    val satisfiedAt: String? = null,
    val satisfiedTimestamp: Long? = null
)
