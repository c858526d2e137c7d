/*
 * Loads a shift's report summary from the remote database; a null result is passed through
 * unchanged.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.fetchShiftReportSummary(shiftId: String): ShiftReportSummary? {
    return MySqlDatabaseHelper.fetchShiftReportSummary(shiftId)
}
