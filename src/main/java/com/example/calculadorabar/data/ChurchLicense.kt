package com.example.calculadorabar.data

import kotlinx.serialization.Serializable

/**
 * Estrutura de licença da igreja, com valores por omissão.
 */
@Serializable
data class ChurchLicense(
    val licenseKey: String = "LICENSE_KEY_PLACEHOLDER",
    val churchName: String = "Igreja Exemplo",
    val churchSlug: String = "exemplo",
    val website: String = "https://www.igreja.example",
    val status: String = "ATIVA",
    val expiresAt: String = "2099-12-31",
    val maxTerminals: Int = 10
)
