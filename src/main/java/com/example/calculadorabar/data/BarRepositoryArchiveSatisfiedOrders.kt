/*
 * Asks the remote database to archive one terminal's satisfied orders, passing the repository's
 * license key, and returns the helper's Boolean result.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.archiveSatisfiedOrders(terminalId: String): Boolean =
    MySqlDatabaseHelper.archiveSatisfiedOrdersOnRemote(terminalId, getLicenseKey())
