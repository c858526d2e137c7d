/*
 * Sends the account to the remote save along with the repository's json instance and license key.
 */
package com.example.calculadorabar.data

suspend fun saveSuspendedAccount(account: SuspendedAccount, repository: BarRepository) {
    MySqlDatabaseHelper.saveSuspendedAccountToRemote(account, repository.json, repository.getLicenseKey())
}
