/*
 * Sets an order's remote status to "SATISFEITO" and returns the helper's Boolean result.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.markOrderSatisfied(orderId: String): Boolean =
    MySqlDatabaseHelper.updateOrderStatus(orderId, "SATISFEITO")
