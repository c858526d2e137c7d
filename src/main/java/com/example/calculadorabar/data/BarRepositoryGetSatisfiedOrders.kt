/*
 * Fetches the satisfied orders straight from the remote database, with no local caching.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.getSatisfiedOrders(): List<BarOrder> =
    MySqlDatabaseHelper.fetchSatisfiedOrders()
