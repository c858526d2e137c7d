/*
 * Sends the whole product list in one remote save, keyed by the license key.
 */
package com.example.calculadorabar.data

suspend fun saveProducts(products: List<Product>, repository: BarRepository) {
    MySqlDatabaseHelper.saveProductsToRemote(products, repository.getLicenseKey())
}
