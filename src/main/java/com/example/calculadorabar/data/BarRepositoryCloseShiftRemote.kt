/*
 * Closes the current shift, trying the remote close first and falling back to the locally stored
 * shift.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.closeShiftRemote(shiftId: String): ShiftRecord? {
    MySqlDatabaseHelper.closeShiftOnRemote(shiftId, getLicenseKey())?.let { closed ->
        saveClosedShift(closed)
        // The closed record is saved before the current shift is cleared, so the repository is not
        // left with an open shift.
        saveCurrentShift(null)
        return closed
    }
    // Remote close failed: close the locally stored shift instead
    val local = getCurrentShift() ?: return null
    val closed = local.copy(closeTimestamp = System.currentTimeMillis(), isOpen = false)
    saveClosedShift(closed)
    saveCurrentShift(null)
    return closed
}
