/*
 * Opens a shift through the remote helper, passing the repository's license key. When that call
 * returns null, it builds a shift locally with a random id and the current time, then stores the
 * resulting shift in the repository.
 */
package com.example.calculadorabar.data

import java.util.UUID

suspend fun openShiftRemote(repository: BarRepository, initialFloat: Double, terminalId: String, cashStaff: String, ordersStaff: String): ShiftRecord {
    val remoteShift = MySqlDatabaseHelper.openShiftOnRemote(initialFloat, terminalId, cashStaff, ordersStaff, repository.getLicenseKey())
    // Turno local si el servidor remoto no devuelve uno
    val newShift = remoteShift ?: ShiftRecord(
        id = UUID.randomUUID().toString(),
        openTimestamp = System.currentTimeMillis(),
        initialFloat = initialFloat,
        openedByTerminal = terminalId,
        cashStaff = cashStaff,
        ordersStaff = ordersStaff
    )
    // This runs for both remote and local shifts, and the same object is then returned to the
    // caller.
    repository.saveCurrentShift(newShift)
    return newShift
}
