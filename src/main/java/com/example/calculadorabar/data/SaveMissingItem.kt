/*
 * Sends the missing item to the remote save with the repository's license key.
 */
package com.example.calculadorabar.data

suspend fun saveMissingItem(item: BarMissingItem, repository: BarRepository) {
    MySqlDatabaseHelper.saveMissingItemToRemote(item, repository.getLicenseKey())
}
