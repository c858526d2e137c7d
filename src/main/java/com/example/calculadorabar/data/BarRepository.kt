/*
 * Keeps the bar calculator's data (products, sales, shifts, suspended accounts, missing items and
 * handover notes) as JSON strings in one private SharedPreferences file, and mirrors changes
 * through MySqlDatabaseHelper from a background IO scope. Local writers encode the whole list,
 * store it with apply(), then launch a remote call that callers do not wait for. Refresh methods
 * go the other way: they replace a local list with the remote one, except when the remote call
 * returns nothing and testConnection reports the database unreachable. Construction starts a
 * startup sync that creates tables, sends a heartbeat, reconciles products and pulls the shift,
 * account, item and note lists. Most remote calls read getLicenseKey at the moment they run, so
 * changing the key redirects later calls.
 */
package com.example.calculadorabar.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each instance opens its own IO scope and starts its own startup sync, so creating several
 * instances repeats that work.
 */
class BarRepository(context: Context) {
    /**
     * All state lives in this one file under string keys such as products, sales_history,
     * current_shift and closed_shifts, and MODE_PRIVATE limits it to this app.
     */
    private val prefs = context.getSharedPreferences("bar_calculadora_prefs", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored or remote JSON carry fields these models lack without failing
     * to decode, and encodeDefaults writes default-valued properties too, so every field appears
     * in the saved text. It is internal because the same instance is handed to MySqlDatabaseHelper
     * for sales and suspended accounts.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Jobs launched here are not awaited by the methods that start them, so a local write returns
     * before its remote copy has finished.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        // Runs once per construction, off the main thread, in a fixed order: tables first, then
        // the heartbeat, then the reads and writes that follow.
        scope.launch {
            MySqlDatabaseHelper.initTables()
            heartbeatAndCheckAccess("CALCULADORA")

            // Sync Products: override local if remote has products
            val remoteProducts = MySqlDatabaseHelper.fetchProductsFromRemote(getLicenseKey())
            // A non-empty remote list wins and is stored through saveProductsLocal, so it is not
            // uploaded back. An empty or null remote list makes this device seed the remote side
            // with its own list, which getProducts fills with DEFAULT_PRODUCTS on a first run.
            if (!remoteProducts.isNullOrEmpty()) {
                saveProductsLocal(remoteProducts)
            } else {
                MySqlDatabaseHelper.saveProductsToRemote(getProducts(), getLicenseKey())
            }
            
            // Auto refresh open shift and settings
            refreshCurrentShiftFromRemote()
            refreshSuspendedAccountsFromRemote()
            refreshMissingItemsFromRemote()
            refreshHandoverNotesFromRemote()
        }
    }

    // --- Device ID ---
    fun getDeviceId(): String {
        // The ID is created on the first call and reused from prefs afterwards, so it stays the
        // same until the app data is cleared.
        var id = prefs.getString("device_uuid", null)
        if (id.isNullOrBlank()) {
            val rawUuid = UUID.randomUUID().toString()
            // A UUID string has its first hyphen at index 8, so this slice is exactly the first 8
            // hex characters. Upper-cased, it gives something like DEV-3F2A9C1B.
            val shortCode = rawUuid.substring(0, 8).uppercase(Locale.getDefault())
            id = "DEV-$shortCode"
            prefs.edit().putString("device_uuid", id).apply()
        }
        return id
    }

    fun getTerminalId(): String {
        // Falls back to Terminal 1 when nothing is stored. The elvis branch only satisfies the
        // nullable return type of getString.
        return prefs.getString("terminal_id", "Terminal 1") ?: "Terminal 1"
    }

    fun setTerminalId(id: String) {
        // Blank or whitespace-only input stores the same default that getTerminalId returns, so
        // the stored value is never blank.
        val clean = id.trim().ifBlank { "Terminal 1" }
        prefs.edit().putString("terminal_id", clean).apply()
    }

    fun getOperatorName(): String {
        // May be empty. setOperatorName only trims and stores no default.
        return prefs.getString("operator_name", "") ?: ""
    }

    fun setOperatorName(name: String) {
        prefs.edit().putString("operator_name", name.trim()).apply()
    }

    fun getLicenseKey(): String {
        // Returns the built-in default key until setLicenseKey stores another one. Nearly every
        // remote call in this class passes this value.
        return prefs.getString("license_key", "CCA-2026-BAR") ?: "CCA-2026-BAR"
    }

    fun setLicenseKey(key: String) {
        // Trimmed and upper-cased, so " abc " and "ABC" store the same key. Blank input falls back
        // to the built-in default.
        val clean = key.trim().uppercase(Locale.getDefault()).ifBlank { "CCA-2026-BAR" }
        prefs.edit().putString("license_key", clean).apply()
    }

    /**
     * Reads the four identity values from prefs at call time and passes them along with appType.
     * The startup block calls this but ignores the returned status.
     */
    suspend fun heartbeatAndCheckAccess(appType: String = "CALCULADORA"): TerminalAccessStatus = withContext(Dispatchers.IO) {
        MySqlDatabaseHelper.heartbeatAndCheckAccess(
            deviceId = getDeviceId(),
            terminalId = getTerminalId(),
            operatorName = getOperatorName(),
            appType = appType,
            licenseKey = getLicenseKey()
        )
    }

    /**
     * Re-sends every stored sale and every shift, open and closed, without checking what the
     * remote side already holds. Any throwable ends the whole pass and is only logged, so records
     * after the failing one are not sent.
     */
    fun syncAllSalesAndShiftsToRemote() {
        scope.launch {
            try {
                // Sync Sales
                val sales = getSalesHistory()
                for (sale in sales) {
                    MySqlDatabaseHelper.saveSaleToRemote(sale, json, getLicenseKey())
                }
                
                // Sync Shifts
                val currentShift = getCurrentShift()
                if (currentShift != null) {
                    MySqlDatabaseHelper.saveShiftToRemote(currentShift, getLicenseKey())
                }
                val closedShifts = getClosedShifts()
                for (shift in closedShifts) {
                    MySqlDatabaseHelper.saveShiftToRemote(shift, getLicenseKey())
                }
            } catch (t: Throwable) {
                Log.e("BarRepository", "Error syncing data to MySQL", t)
            }
        }
    }

    // --- Products ---
    fun getProducts(): List<Product> {
        // A missing or blank entry means a first run: the defaults are stored, uploaded through
        // saveProducts and returned.
        val jsonStr = prefs.getString("products", null)
        if (jsonStr.isNullOrBlank()) {
            saveProducts(DEFAULT_PRODUCTS)
            return DEFAULT_PRODUCTS
        }
        val products = try {
            // Unreadable JSON yields the defaults but leaves the stored text as it is, because the
            // defaults already contain Água and the migration below does not fire.
            json.decodeFromString<List<Product>>(jsonStr)
        } catch (e: Exception) {
            DEFAULT_PRODUCTS
        }
        
        // Dynamic migration: add "Água" if it's missing from the saved storage list
        if (products.none { it.name.equals("Água", ignoreCase = true) }) {
            val mutable = products.toMutableList()
            // Uses the same id, price and category as the Água entry in DEFAULT_PRODUCTS.
            val waterProduct = Product("11", "Água", 0.50, "Bebidas")
            // Insert at position 3, or at the end of shorter lists
            mutable.add(minOf(3, mutable.size), waterProduct)
            
            // Save updated local list
            saveProducts(mutable)
            // Saving here makes the migration run only once, because the next read finds Água.
            // Example: a saved list of 2 products gets Água at index 2, and a list of 10 gets it
            // at index 3.
            return mutable
        }
        
        return products
    }

    /**
     * Writes locally only. It is used when the list came from the remote side, so that it is not
     * echoed back.
     */
    private fun saveProductsLocal(products: List<Product>) {
        prefs.edit()
            .putString("products", json.encodeToString<List<Product>>(products))
            .apply()
    }

    /**
     * The local write is made before the upload is launched, so a read right after sees the new
     * list even if the upload fails.
     */
    fun saveProducts(products: List<Product>) {
        saveProductsLocal(products)
        scope.launch {
            MySqlDatabaseHelper.saveProductsToRemote(products, getLicenseKey())
        }
    }

    /**
     * Overwrites both the local and the remote product lists with the defaults, dropping custom
     * products and out-of-stock flags.
     */
    fun resetProducts(): List<Product> {
        saveProducts(DEFAULT_PRODUCTS)
        return DEFAULT_PRODUCTS
    }

    // --- Sales History ---
    fun getSalesHistory(): List<SaleRecord> {
        // Returned newest first by timestamp. Unreadable JSON gives an empty list rather than an
        // exception, and the next addSaleRecord then writes a list holding only its new sale.
        val jsonStr = prefs.getString("sales_history", null) ?: return emptyList()
        return try {
            json.decodeFromString<List<SaleRecord>>(jsonStr)
                .sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Prepends the sale locally, then in the background sends it together with a matching BarOrder
     * whose status is PENDENTE, the same status markOrderPending sets.
     */
    fun addSaleRecord(record: SaleRecord) {
        // Locked on the shared prefs, like the merge in fetchShiftSalesFromRemote, so neither
        // overwrites the other's sale.
        synchronized(prefs) {
            val current = getSalesHistory().toMutableList()
            current.add(0, record)
            prefs.edit()
                .putString("sales_history", json.encodeToString<List<SaleRecord>>(current))
                .apply()
        }
        
        // The key is read once, so both remote calls in this job use the same key.
        scope.launch {
            val licKey = getLicenseKey()
            // Save sale
            MySqlDatabaseHelper.saveSaleToRemote(record, json, licKey)
            
            // Create a BarOrder for this sale so it shows up in the satisfied/pending terminals
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // Formats the sale's own timestamp in the device time zone, not the current time. A
            // sale rung up at 09:07:03 local time keeps 09:07:03 in createdAt.
            val dateCreated = sdf.format(Date(record.timestamp))
            // Example: items of 2 Café and 1 Bolo give "2x Café, 1x Bolo".
            val summary = record.items.joinToString(", ") { "${it.quantity}x ${it.productName}" }
            // Each call gets a fresh random order id, so adding the same record twice creates two
            // orders.
            val order = BarOrder(
                id = UUID.randomUUID().toString(),
                saleId = record.id,
                shiftId = record.shiftId,
                customerName = record.customerName.ifBlank { "Cliente" },
                terminalId = record.terminalId,
                paymentMethod = record.paymentMethod,
                itemsSummary = summary,
                totalPrice = record.total,
                status = "PENDENTE",
                createdAt = dateCreated,
                timestamp = record.timestamp
            )
            MySqlDatabaseHelper.saveOrderToRemote(order, licKey)
        }
    }

    /**
     * Local only. Remote sales are not touched.
     */
    fun clearSalesHistory() {
        prefs.edit().remove("sales_history").apply()
    }

    // --- Shifts ---
    fun getCurrentShift(): ShiftRecord? {
        // Returns null both when no shift is stored and when the stored JSON fails to decode.
        val jsonStr = prefs.getString("current_shift", null) ?: return null
        return try {
            json.decodeFromString<ShiftRecord>(jsonStr)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null shift clears only the local entry. A non-null shift is stored and then uploaded in
     * the background.
     */
    fun saveCurrentShift(shift: ShiftRecord?) {
        if (shift == null) {
            prefs.edit().remove("current_shift").apply()
        } else {
            prefs.edit()
                .putString("current_shift", json.encodeToString(ShiftRecord.serializer(), shift))
                .apply()
            scope.launch {
                MySqlDatabaseHelper.saveShiftToRemote(shift, getLicenseKey())
            }
        }
    }

    /**
     * Ordered by BarRepositoryClosedShiftsComparator. A decode failure gives an empty list.
     */
    fun getClosedShifts(): List<ShiftRecord> {
        val jsonStr = prefs.getString("closed_shifts", null) ?: return emptyList()
        return try {
            json.decodeFromString<List<ShiftRecord>>(jsonStr)
                .sortedWith(BarRepositoryClosedShiftsComparator())
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Prepends without checking ids, so saving a shift that is already in the list adds a second
     * copy. Reads re-sort the list with the comparator.
     */
    fun saveClosedShift(shift: ShiftRecord) {
        val current = getClosedShifts().toMutableList()
        current.add(0, shift)
        prefs.edit()
            .putString("closed_shifts", json.encodeToString<List<ShiftRecord>>(current))
            .apply()
        // Inside one coroutine, the shift is uploaded before satisfied orders are archived under
        // its id.
        scope.launch {
            MySqlDatabaseHelper.saveShiftToRemote(shift, getLicenseKey())
            // Also archive satisfied orders under this shift
            MySqlDatabaseHelper.archiveSatisfiedOrdersToShift(shift.id, getLicenseKey())
        }
    }

    /**
     * A non-empty remote list replaces the local one wholesale and is returned unsorted. An empty
     * result keeps the local list and returns it, whether the remote side is empty or unreachable.
     */
    suspend fun refreshClosedShiftsFromRemote(): List<ShiftRecord> = withContext(Dispatchers.IO) {
        val remoteList = MySqlDatabaseHelper.fetchClosedShiftsFromRemote(getLicenseKey())
        if (remoteList.isNotEmpty()) {
            prefs.edit()
                .putString("closed_shifts", json.encodeToString<List<ShiftRecord>>(remoteList))
                .apply()
            remoteList
        } else {
            getClosedShifts()
        }
    }

    suspend fun refreshCurrentShiftFromRemote(): ShiftRecord? = withContext(Dispatchers.IO) {
        val remoteActiveShift = MySqlDatabaseHelper.fetchActiveShiftFromRemote(getLicenseKey())
        if (remoteActiveShift != null) {
            // Written straight to prefs rather than through saveCurrentShift, so the shift just
            // fetched is not uploaded back.
            prefs.edit().putString("current_shift", json.encodeToString(ShiftRecord.serializer(), remoteActiveShift)).apply()
            return@withContext remoteActiveShift
        }
        
        // No active shift returned remotely: check connectivity explicitly.
        // If the database can't be reached, trust the LOCAL cache.
        val isOnline = MySqlDatabaseHelper.testConnection()
        if (isOnline) {
            // We are connected AND the server reports no open shift. Clear local if it exists.
            prefs.edit().remove("current_shift").apply()
            return@withContext null
        } else {
            // We couldn't reach the database. Fallback to local cached shift.
            return@withContext getCurrentShift()
        }
    }

    /**
     * Asks the helper to open the shift. If it returns null, a local shift with a random id and
     * the current time is built, cached and uploaded in the background, so the caller always
     * receives a shift.
     */
    suspend fun openShiftRemote(initialFloat: Double, terminalId: String, cashStaff: String = "", ordersStaff: String = ""): ShiftRecord = withContext(Dispatchers.IO) {
        val shift = MySqlDatabaseHelper.openShiftOnRemote(initialFloat, terminalId, cashStaff, ordersStaff, getLicenseKey())
        if (shift != null) {
            prefs.edit().putString("current_shift", json.encodeToString(ShiftRecord.serializer(), shift)).apply()
            return@withContext shift
        } else {
            val fallback = ShiftRecord(
                id = UUID.randomUUID().toString(),
                openTimestamp = System.currentTimeMillis(),
                initialFloat = initialFloat,
                cashStaff = cashStaff,
                ordersStaff = ordersStaff,
                openedByTerminal = terminalId
            )
            prefs.edit().putString("current_shift", json.encodeToString(ShiftRecord.serializer(), fallback)).apply()
            scope.launch {
                MySqlDatabaseHelper.saveShiftToRemote(fallback, getLicenseKey())
            }
            return@withContext fallback
        }
    }

    /**
     * Tries the remote close first. On null, it closes the cached shift locally if the ids match.
     * Otherwise it records a placeholder with the requested id, a zero float, and open and close
     * times both set to now, so the caller always receives a closed shift.
     */
    suspend fun closeShiftRemote(shiftId: String): ShiftRecord = withContext(Dispatchers.IO) {
        val closedShift = MySqlDatabaseHelper.closeShiftOnRemote(shiftId, getLicenseKey())
        if (closedShift != null) {
            prefs.edit().remove("current_shift").apply()
            // saveClosedShift also uploads the shift and archives satisfied orders under its id in
            // the background.
            saveClosedShift(closedShift)
            return@withContext closedShift
        } else {
            val current = getCurrentShift()
            if (current != null && current.id == shiftId) {
                // copy keeps the opening time, float and staff and changes only the close time and
                // isOpen.
                val closedFallback = current.copy(
                    closeTimestamp = System.currentTimeMillis(),
                    isOpen = false
                )
                prefs.edit().remove("current_shift").apply()
                saveClosedShift(closedFallback)
                scope.launch {
                    MySqlDatabaseHelper.saveShiftToRemote(closedFallback, getLicenseKey())
                }
                return@withContext closedFallback
            }
        }
        
        // fallback if no shift found
        val emptyShift = ShiftRecord(
            id = shiftId,
            openTimestamp = System.currentTimeMillis(),
            initialFloat = 0.0,
            closeTimestamp = System.currentTimeMillis(),
            isOpen = false
        )
        prefs.edit().remove("current_shift").apply()
        saveClosedShift(emptyShift)
        return@withContext emptyShift
    }

    /**
     * This fetch passes no license key, unlike most remote calls here.
     */
    suspend fun fetchShiftSalesFromRemote(shiftId: String): List<SaleRecord> = withContext(Dispatchers.IO) {
        val remoteSales = MySqlDatabaseHelper.fetchShiftSalesFromRemote(shiftId, json)
        if (remoteSales != null && remoteSales.isNotEmpty()) {
            // Also update local history to keep consistency
            synchronized(prefs) {
                val currentHistory = getSalesHistory().toMutableList()
                // Merges by id: remote sales already held locally are skipped and new ones are
                // added, then the whole history is re-sorted newest first, so the insert position
                // does not matter. Example: local ids a,b and remote ids b,c store a, b and c.
                val existingIds = currentHistory.map { it.id }.toSet()
                for (sale in remoteSales) {
                    if (sale.id !in existingIds) {
                        currentHistory.add(0, sale)
                    }
                }
                prefs.edit()
                    .putString("sales_history", json.encodeToString<List<SaleRecord>>(currentHistory.sortedByDescending { s -> s.timestamp }))
                    .apply()
            }
            // Returns the remote list as received, not the merged local history.
            return@withContext remoteSales
        }
        
        // If not found remotely, return filtered local
        return@withContext getSalesHistory().filter { it.shiftId == shiftId }
    }

    suspend fun fetchAllRemoteSales(): List<SaleRecord> = withContext(Dispatchers.IO) {
        // The result is returned as it is and is not cached locally.
        MySqlDatabaseHelper.fetchAllSalesFromRemote(json, 300, getLicenseKey())
    }

    suspend fun fetchShiftReportSummary(shiftId: String): ShiftReportSummary? = withContext(Dispatchers.IO) {
        MySqlDatabaseHelper.fetchShiftReportSummary(shiftId)
    }

    /**
     * Returns false without any remote call when no shift is cached. The local copy is saved and
     * uploaded through saveCurrentShift before the targeted remote update, and the boolean reports
     * only the second call.
     */
    suspend fun updateShiftInitialFloat(newFloat: Double): Boolean = withContext(Dispatchers.IO) {
        val current = getCurrentShift() ?: return@withContext false
        val updatedShift = current.copy(initialFloat = newFloat)
        
        // Update local cache first
        saveCurrentShift(updatedShift)
        
        // Sync change to remote
        return@withContext MySqlDatabaseHelper.updateShiftInitialFloatOnRemote(current.id, newFloat)
    }

    suspend fun archiveSatisfiedOrders(terminalId: String? = null): Boolean = withContext(Dispatchers.IO) {
        val success = MySqlDatabaseHelper.archiveSatisfiedOrdersOnRemote(terminalId, getLicenseKey())
        if (success) {
            // saveClosedShift also archives satisfied orders under this placeholder's id.
            saveClosedShift(
                ShiftRecord(
                    id = "fecho_${UUID.randomUUID()}",
                    openTimestamp = System.currentTimeMillis(),
                    closeTimestamp = System.currentTimeMillis(),
                    initialFloat = 0.0,
                    cashStaff = "Em Rotação",
                    ordersStaff = "Em Rotação",
                    openedByTerminal = terminalId ?: "Todos",
                    isOpen = false
                )
            )
            clearSalesHistory() // Clear ticket history of this terminal to reset calculator session
        }
        success
    }
    /**
     * Returns true whatever archiving returned. The local sales list is cleared even when
     * archiving failed.
     */
    suspend fun closeTerminalShift(terminalId: String): Boolean = withContext(Dispatchers.IO) {
        // First archive remote satisfied orders
        archiveSatisfiedOrders(terminalId)
        // Clear local calculator sales list
        clearSalesHistory()
        true
    }

    /**
     * Newest first by timestamp. A decode failure gives an empty list.
     */
    fun getSuspendedAccounts(): List<SuspendedAccount> {
        val jsonStr = prefs.getString("suspended_accounts", null) ?: return emptyList()
        return try {
            json.decodeFromString<List<SuspendedAccount>>(jsonStr)
                .sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Upserts by id: an existing account is replaced in place and keeps its position, while a new
     * one goes first. The full account is then uploaded.
     */
    fun saveSuspendedAccount(account: SuspendedAccount) {
        val current = getSuspendedAccounts().toMutableList()
        val idx = current.indexOfFirst { it.id == account.id }
        if (idx >= 0) {
            current[idx] = account
        } else {
            current.add(0, account)
        }
        prefs.edit()
            .putString("suspended_accounts", json.encodeToString<List<SuspendedAccount>>(current))
            .apply()
        
        scope.launch {
            MySqlDatabaseHelper.saveSuspendedAccountToRemote(account, json, getLicenseKey())
        }
    }

    /**
     * Removes the account locally first. The remote delete passes only the id, with no license
     * key.
     */
    fun deleteSuspendedAccount(id: String) {
        val current = getSuspendedAccounts().filter { it.id != id }
        prefs.edit()
            .putString("suspended_accounts", json.encodeToString<List<SuspendedAccount>>(current))
            .apply()
            
        scope.launch {
            MySqlDatabaseHelper.deleteSuspendedAccountFromRemote(id)
        }
    }

    /**
     * An empty remote list is trusted, and clears the local copy, only when testConnection
     * succeeds. The remote order is stored and returned without the timestamp sort that
     * getSuspendedAccounts applies.
     */
    suspend fun refreshSuspendedAccountsFromRemote(): List<SuspendedAccount> = withContext(Dispatchers.IO) {
        val remote = MySqlDatabaseHelper.fetchSuspendedAccountsFromRemote(json, getLicenseKey())
        // If remote is empty and the database is unreachable, return local as fallback
        if (remote.isEmpty() && !MySqlDatabaseHelper.testConnection()) {
            return@withContext getSuspendedAccounts()
        }
        prefs.edit()
            .putString("suspended_accounts", json.encodeToString<List<SuspendedAccount>>(remote))
            .apply()
        remote
    }

    // --- Missing Items Log ---
    fun getMissingItems(): List<BarMissingItem> {
        // Unresolved items come first because false sorts before true, and items within each group
        // are newest first through the negated timestamp.
        val jsonStr = prefs.getString("missing_items", null) ?: return emptyList()
        return try {
            json.decodeFromString<List<BarMissingItem>>(jsonStr)
                .sortedWith(compareBy({ it.isResolved }, { -it.timestamp }))
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Uses the same upsert-by-id rule as saveSuspendedAccount: replace in place, or prepend when
     * the item is new.
     */
    fun saveMissingItem(item: BarMissingItem) {
        val current = getMissingItems().toMutableList()
        val idx = current.indexOfFirst { it.id == item.id }
        if (idx >= 0) {
            current[idx] = item
        } else {
            current.add(0, item)
        }
        prefs.edit()
            .putString("missing_items", json.encodeToString<List<BarMissingItem>>(current))
            .apply()
        
        scope.launch {
            MySqlDatabaseHelper.saveMissingItemToRemote(item, getLicenseKey())
        }
    }

    /**
     * Local removal first, then a remote delete by id alone.
     */
    fun deleteMissingItem(id: String) {
        val current = getMissingItems().filter { it.id != id }
        prefs.edit()
            .putString("missing_items", json.encodeToString<List<BarMissingItem>>(current))
            .apply()
        
        scope.launch {
            MySqlDatabaseHelper.deleteMissingItemFromRemote(id)
        }
    }

    /**
     * Uses the same reachability rule as refreshSuspendedAccountsFromRemote before overwriting the
     * local list.
     */
    suspend fun refreshMissingItemsFromRemote(): List<BarMissingItem> = withContext(Dispatchers.IO) {
        val remote = MySqlDatabaseHelper.fetchMissingItemsFromRemote(getLicenseKey())
        if (remote.isEmpty() && !MySqlDatabaseHelper.testConnection()) {
            return@withContext getMissingItems()
        }
        prefs.edit()
            .putString("missing_items", json.encodeToString<List<BarMissingItem>>(remote))
            .apply()
        remote
    }

    // --- Bar Handover Notes ---
    fun getHandoverNotes(): List<BarHandoverNote> {
        val jsonStr = prefs.getString("handover_notes", null) ?: return emptyList()
        return try {
            json.decodeFromString<List<BarHandoverNote>>(jsonStr)
                .sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Upsert by id. Notes have no delete method here.
     */
    fun saveHandoverNote(note: BarHandoverNote) {
        val current = getHandoverNotes().toMutableList()
        val idx = current.indexOfFirst { it.id == note.id }
        if (idx >= 0) {
            current[idx] = note
        } else {
            current.add(0, note)
        }
        prefs.edit()
            .putString("handover_notes", json.encodeToString<List<BarHandoverNote>>(current))
            .apply()
        
        scope.launch {
            MySqlDatabaseHelper.saveHandoverNoteToRemote(note, getLicenseKey())
        }
    }

    /**
     * An empty remote list clears local notes only when the connection test succeeds.
     */
    suspend fun refreshHandoverNotesFromRemote(): List<BarHandoverNote> = withContext(Dispatchers.IO) {
        val remote = MySqlDatabaseHelper.fetchHandoverNotesFromRemote(getLicenseKey())
        if (remote.isEmpty() && !MySqlDatabaseHelper.testConnection()) {
            return@withContext getHandoverNotes()
        }
        prefs.edit()
            .putString("handover_notes", json.encodeToString<List<BarHandoverNote>>(remote))
            .apply()
        remote
    }

    /**
     * Rewrites the whole product list with one flag changed and uploads it. An unknown id leaves
     * every product unchanged but still saves and uploads. Because it goes through getProducts,
     * the Água migration may apply first.
     */
    fun toggleProductOutOfStock(productId: String, isOutOfStock: Boolean) {
        val currentProducts = getProducts().map { 
            if (it.id == productId) {
                it.copy(isOutOfStock = isOutOfStock)
            } else {
                it
            }
        }
        saveProducts(currentProducts)
    }

    /**
     * The remote reset runs first, but local data is cleared whatever it returns. Products, device
     * id, terminal, operator and license key are kept.
     */
    suspend fun resetAllDataLocalAndRemote(): Boolean = withContext(Dispatchers.IO) {
        val remoteSuccess = MySqlDatabaseHelper.resetAllMovements()
        // Clear all local cached preferences
        clearSalesHistory()
        prefs.edit()
            .remove("current_shift")
            .remove("closed_shifts")
            .remove("suspended_accounts")
            .remove("missing_items")
            .remove("handover_notes")
            .apply()
        remoteSuccess
    }

    companion object {
        /**
         * Used on a first run, for unreadable stored JSON and by resetProducts. Ids are strings
         * and do not follow list order.
         */
        val DEFAULT_PRODUCTS = listOf(
            Product("1", "Café", 0.80, "Bebidas"),
            Product("2", "Café com leite", 1.00, "Bebidas"),
            Product("3", "Chá", 0.50, "Bebidas"),
            Product("11", "Água", 0.50, "Bebidas"),
            Product("4", "Bolo", 1.00, "Comidas"),
            Product("5", "Café + Bolo", 1.50, "Combos"),
            Product("6", "Sandes Mista", 1.00, "Comidas"),
            Product("7", "Tosta mista", 1.50, "Comidas"),
            Product("8", "Tosta mista Saloia", 2.00, "Comidas"),
            Product("9", "Pão de Queijo", 0.50, "Comidas"),
            Product("10", "Omelete", 1.50, "Comidas")
        )
    }

    // --- COZINHA QUEUE ---

    suspend fun getPendingOrders(): List<BarOrder> = withContext(Dispatchers.IO) {
        // Kitchen queue calls go straight to the helper with no local cache and no license key.
        MySqlDatabaseHelper.fetchPendingOrders()
    }

    suspend fun getSatisfiedOrders(): List<BarOrder> = withContext(Dispatchers.IO) {
        MySqlDatabaseHelper.fetchSatisfiedOrders()
    }

    suspend fun markOrderSatisfied(orderId: String): Boolean = withContext(Dispatchers.IO) {
        // Only the status string differs between these two methods, and markOrderPending sets the
        // same PENDENTE value that addSaleRecord gives new orders.
        MySqlDatabaseHelper.updateOrderStatus(orderId, "SATISFEITO")
    }

    suspend fun markOrderPending(orderId: String): Boolean = withContext(Dispatchers.IO) {
        MySqlDatabaseHelper.updateOrderStatus(orderId, "PENDENTE")
    }
}
