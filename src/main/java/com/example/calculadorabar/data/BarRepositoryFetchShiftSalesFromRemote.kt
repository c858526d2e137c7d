/*
 * Loads a shift's sales from the remote database, handing the helper the repository's json
 * instance.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.fetchShiftSalesFromRemote(shiftId: String): List<SaleRecord> {
    return MySqlDatabaseHelper.fetchShiftSalesFromRemote(shiftId, json)
}
