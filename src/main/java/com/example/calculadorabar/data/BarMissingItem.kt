/*
 * Records one missing-item report with its reporter, time and resolution state, serializable
 * through kotlinx.serialization.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * Fields that have defaults may be absent from decoded input and then take those defaults.
 */
@Serializable
data class BarMissingItem(
    val id: String,
    val itemName: String,
    val quantityOrNotes: String = "",
    val reportedBy: String = "Terminal 1",
    val timestamp: Long,
    val isResolved: Boolean = false,
    val resolvedBy: String? = null
)
