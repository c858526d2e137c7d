/*
 * Sends the handover note to the remote save with the repository's license key.
 */
package com.example.calculadorabar.data

suspend fun saveHandoverNote(note: BarHandoverNote, repository: BarRepository) {
    MySqlDatabaseHelper.saveHandoverNoteToRemote(note, repository.getLicenseKey())
}
