/*
 * Sets an order's remote status to "PENDENTE" and returns the helper's Boolean result.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.markOrderPending(orderId: String): Boolean =
    MySqlDatabaseHelper.updateOrderStatus(orderId, "PENDENTE")
