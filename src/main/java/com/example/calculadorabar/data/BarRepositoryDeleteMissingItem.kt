/*
 * Deletes the missing-item entry with this id directly on the remote database.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.deleteMissingItem(id: String) {
    MySqlDatabaseHelper.deleteMissingItemFromRemote(id)
}
