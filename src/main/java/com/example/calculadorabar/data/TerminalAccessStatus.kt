/*
 * Holds a serializable snapshot of whether this terminal may be used, why it is blocked, and its
 * license and church details.
 */
package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits a key yields an allowed, unblocked state
 * with the default license status.
 */
@Serializable
data class TerminalAccessStatus(
    val isAllowed: Boolean = true,
    val isBlocked: Boolean = false,
    val blockReason: String = "",
    val licenseStatus: String = "ATIVA",
    val churchName: String = "Igreja Exemplo",
    val website: String = "https://www.igreja-exemplo.example"
)
