/*
 * Serializable product record whose category defaults to "Geral" and which starts in stock unless
 * flagged.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: String,
    val name: String,
    val price: Double,
    val category: String = "Geral",
    val isOutOfStock: Boolean = false
)
