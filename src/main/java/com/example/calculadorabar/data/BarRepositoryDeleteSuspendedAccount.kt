/*
 * Deletes the suspended account with this id directly on the remote database.
 */
package com.example.calculadorabar.data

suspend fun BarRepository.deleteSuspendedAccount(id: String) {
    MySqlDatabaseHelper.deleteSuspendedAccountFromRemote(id)
}
