/*
 * Makes the same remote call as saveClosedShift, with the repository's license key.
 */
package com.example.calculadorabar.data

suspend fun saveCurrentShift(shift: ShiftRecord, repository: BarRepository) {
    MySqlDatabaseHelper.saveShiftToRemote(shift, repository.getLicenseKey())
}
