package com.example.calculadorabar.data

import java.util.UUID

suspend fun openShiftRemote(repository: BarRepository, initialFloat: Double, terminalId: String, cashStaff: String, ordersStaff: String): ShiftRecord {
    val remoteShift = MySqlDatabaseHelper.openShiftOnRemote(initialFloat, terminalId, cashStaff, ordersStaff, repository.licenseKey)
    // Turno local si el servidor remoto no devuelve uno
    val newShift = remoteShift ?: ShiftRecord(
        id = UUID.randomUUID().toString(),
        openTime = System.currentTimeMillis(),
        initialFloat = initialFloat,
        expectedCash = 0.0,
        dbId = 0,
        isMainTerminal = true,
        terminalId = terminalId,
        cashStaff = cashStaff,
        ordersStaff = ordersStaff
    )
    // Both the server's shift and the local fallback are stored as current, so the shift still
    // opens when the server returns none.
    repository.saveCurrentShift(newShift)
    return newShift
}
