/*
 * Serializable note with an author, a message, an optional drawer cash amount and a timestamp; the
 * author defaults when omitted.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

@Serializable
data class BarHandoverNote(
    val id: String,
    val author: String = "Terminal 1",
    val message: String,
    val drawerCashAmount: Double? = null,
    val timestamp: Long
)
