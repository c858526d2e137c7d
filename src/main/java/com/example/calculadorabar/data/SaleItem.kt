/*
 * Serializable sale line; totalPrice is stored as given, not computed from quantity and unitPrice.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

@Serializable
data class SaleItem(
    val productId: String,
    val productName: String,
    val quantity: Int,
    val unitPrice: Double,
    val totalPrice: Double
)
