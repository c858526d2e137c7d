/*
 * Fetches the pending orders straight from the remote database, with no local caching.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.getPendingOrders(): List<BarOrder> =
    MySqlDatabaseHelper.fetchPendingOrders()
