/*
 * Passes the shift and the repository's license key to the remote shift save.
 */
package com.example.calculadorabar.data

suspend fun saveClosedShift(shift: ShiftRecord, repository: BarRepository) {
    MySqlDatabaseHelper.saveShiftToRemote(shift, repository.getLicenseKey())
}
