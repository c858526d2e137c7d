/*
 * Keeps a bar's catalogue, sales, bar orders, shifts, suspended accounts, missing-item reports and
 * handover notes in a shared MariaDB database over plain JDBC, with most rows tagged by licence
 * key. Each public call hands its work to withDb, which opens a fresh connection through connect,
 * runs the block and closes it. Before that, connect creates any missing tables the first time it
 * reaches a URL. Writes go through update and upsert, which insert a row or overwrite the one with
 * the same key, so saving an id twice leaves one row. Reads go through query with the row builders
 * order, sale and shifts, and shift reads carry sales totals computed in SQL.
 */
package com.example.calculadorabar.data

import android.util.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The shared MariaDB database behind every terminal. URL, user and password come from the system
 * properties calculadorabar.db.url, calculadorabar.db.user and calculadorabar.db.password, read on
 * every connection. Every member runs on Dispatchers.IO and never throws: a failure is logged and
 * the member returns its failure value (false, null, an empty list, or TerminalAccessStatus()).
 */
object MySqlDatabaseHelper {
    private const val TAG = "MySqlDatabaseHelper"
    private const val DEFAULT_URL = "jdbc:mariadb://localhost:3306/calculadorabar"
    /**
     * Passed to the driver as the connectTimeout property, in milliseconds. It is a string because
     * Properties holds string values.
     */
    private const val CONNECT_TIMEOUT_MS = "3000"
    /**
     * Ends in "WHERE " so shifts can append a condition plus any ORDER BY or LIMIT. The correlated
     * subqueries give each shift its sales sum and count, and COALESCE turns the sum for a shift
     * with no sales into 0 rather than NULL.
     */
    private const val SHIFT_SELECT = "SELECT s.*, " +
        "(SELECT COALESCE(SUM(total), 0) FROM sales WHERE shift_id = s.id) AS total_sales, " +
        "(SELECT COUNT(*) FROM sales WHERE shift_id = s.id) AS sales_count FROM shifts s WHERE "

    /**
     * Sale and suspended-account items are stored as a JSON array in a TEXT column. This
     * serializer encodes them on save and decodes them on read, always with the Json instance the
     * caller passes in.
     */
    private val itemsSerializer = ListSerializer(SaleItem.serializer())

    /**
     * The URL whose tables were last ensured; the first connection to any other URL creates them.
     */
    @Volatile
    private var tablesReadyFor: String? = null

    /**
     * Run by connect in list order. CREATE TABLE IF NOT EXISTS makes repeats harmless but never
     * alters an existing table, so a column added here does not reach a database that already has
     * that table. Products are keyed by (license_key, id), so two licences can share a product id;
     * every other movement table is keyed by id alone. The map makes utf8mb4 each table's default
     * character set.
     */
    private val schema = listOf(
        "CREATE TABLE IF NOT EXISTS products (license_key VARCHAR(64) NOT NULL, id VARCHAR(64) NOT NULL, " +
            "name VARCHAR(255) NOT NULL, price DOUBLE NOT NULL, category VARCHAR(100) NOT NULL, " +
            "is_out_of_stock BOOLEAN NOT NULL DEFAULT FALSE, sort_order INT NOT NULL DEFAULT 0, " +
            "PRIMARY KEY (license_key, id))",
        "CREATE TABLE IF NOT EXISTS sales (id VARCHAR(64) PRIMARY KEY, license_key VARCHAR(64), shift_id VARCHAR(64), " +
            "terminal_id VARCHAR(100) NOT NULL, customer_name VARCHAR(255) NOT NULL, payment_method VARCHAR(20) NOT NULL, " +
            "items TEXT NOT NULL, total DOUBLE NOT NULL, paid DOUBLE NOT NULL, change_amount DOUBLE NOT NULL, " +
            "timestamp BIGINT NOT NULL, INDEX (shift_id))",
        "CREATE TABLE IF NOT EXISTS orders (id VARCHAR(64) PRIMARY KEY, license_key VARCHAR(64), sale_id VARCHAR(64), " +
            "shift_id VARCHAR(64), customer_name VARCHAR(255) NOT NULL, terminal_id VARCHAR(100) NOT NULL, " +
            "payment_method VARCHAR(20) NOT NULL, items_summary TEXT NOT NULL, total_price DOUBLE NOT NULL, " +
            "status VARCHAR(20) NOT NULL, created_at VARCHAR(19) NOT NULL, timestamp BIGINT NOT NULL, " +
            "satisfied_at VARCHAR(19), satisfied_timestamp BIGINT, archived BOOLEAN NOT NULL DEFAULT FALSE, " +
            "archived_shift_id VARCHAR(64))",
        "CREATE TABLE IF NOT EXISTS shifts (id VARCHAR(64) PRIMARY KEY, license_key VARCHAR(64), " +
            "open_timestamp BIGINT NOT NULL, close_timestamp BIGINT, shift_date VARCHAR(10) NOT NULL, " +
            "initial_float DOUBLE NOT NULL, is_open BOOLEAN NOT NULL, opened_by_terminal VARCHAR(100) NOT NULL, " +
            "cash_staff VARCHAR(255) NOT NULL, orders_staff VARCHAR(255) NOT NULL)",
        "CREATE TABLE IF NOT EXISTS suspended_accounts (id VARCHAR(64) PRIMARY KEY, license_key VARCHAR(64), " +
            "customer_name VARCHAR(255) NOT NULL, timestamp BIGINT NOT NULL, terminal_id VARCHAR(100) NOT NULL, " +
            "items TEXT NOT NULL, total DOUBLE NOT NULL, note TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS missing_items (id VARCHAR(64) PRIMARY KEY, license_key VARCHAR(64), " +
            "item_name VARCHAR(255) NOT NULL, quantity_or_notes TEXT NOT NULL, reported_by VARCHAR(100) NOT NULL, " +
            "timestamp BIGINT NOT NULL, is_resolved BOOLEAN NOT NULL, resolved_by VARCHAR(100))",
        "CREATE TABLE IF NOT EXISTS handover_notes (id VARCHAR(64) PRIMARY KEY, license_key VARCHAR(64), " +
            "author VARCHAR(100) NOT NULL, message TEXT NOT NULL, drawer_cash_amount DOUBLE, timestamp BIGINT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS terminals (device_id VARCHAR(64) PRIMARY KEY, terminal_name VARCHAR(100) NOT NULL, " +
            "operator_name VARCHAR(255) NOT NULL, app_type VARCHAR(50) NOT NULL, license_key VARCHAR(64) NOT NULL, " +
            "last_seen BIGINT NOT NULL, is_blocked BOOLEAN NOT NULL DEFAULT FALSE)",
        "CREATE TABLE IF NOT EXISTS licenses (license_key VARCHAR(64) PRIMARY KEY, " +
            "church_name VARCHAR(255) NOT NULL DEFAULT '', church_slug VARCHAR(100) NOT NULL DEFAULT '', " +
            "website VARCHAR(255) NOT NULL DEFAULT '', status VARCHAR(20) NOT NULL DEFAULT 'ATIVA', " +
            "expires_at DATE, max_terminals INT NOT NULL DEFAULT 10)"
    ).map { "$it DEFAULT CHARSET=utf8mb4" }

    /**
     * Clearing the marker makes the next connect run the schema even for a URL already prepared.
     * The block itself only reports that connecting, and so table creation, succeeded.
     */
    suspend fun initTables(): Boolean = withContext(Dispatchers.IO) {
        tablesReadyFor = null
        withDb("initTables", false) { true }
    }

    /**
     * Connecting already creates the tables on first use of the URL; isValid then asks the driver
     * to confirm the link within 3 seconds.
     */
    suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) {
        withDb("testConnection", false) { it.isValid(3) }
    }

    /**
     * Records the terminal, then answers from the licences table. No code creates a licence row.
     */
    suspend fun heartbeatAndCheckAccess(
        deviceId: String,
        terminalId: String,
        operatorName: String,
        appType: String,
        licenseKey: String
    ): TerminalAccessStatus = withContext(Dispatchers.IO) {
        // The upsert runs first, so last_seen is refreshed even when access is then refused.
        // Because is_blocked is left out of its column list, a block set on the row survives every
        // heartbeat, while a new device starts unblocked through the column default.
        withDb("heartbeatAndCheckAccess", TerminalAccessStatus()) { c ->
            c.upsert(
                "terminals", "device_id" to deviceId, "terminal_name" to terminalId, "operator_name" to operatorName,
                "app_type" to appType, "license_key" to licenseKey, "last_seen" to System.currentTimeMillis()
            )
            // A missing licence row ends the block early with a refusal. A NULL expires_at becomes
            // an empty string, which the expiry check below treats as never expiring.
            val license = c.query("SELECT * FROM licenses WHERE license_key = ?", licenseKey) { rs ->
                ChurchLicense(
                    licenseKey = rs.getString("license_key"),
                    churchName = rs.getString("church_name"),
                    churchSlug = rs.getString("church_slug"),
                    website = rs.getString("website"),
                    status = rs.getString("status"),
                    expiresAt = rs.getString("expires_at") ?: "",
                    maxTerminals = rs.getInt("max_terminals")
                )
            }.firstOrNull() ?: return@withDb TerminalAccessStatus(
                isAllowed = false,
                blockReason = "Licença não encontrada",
                licenseStatus = "INEXISTENTE"
            )
            // The count includes this device, since the upsert above has just registered it.
            val terminalCount = c.query("SELECT COUNT(*) FROM terminals WHERE license_key = ?", licenseKey) { it.getInt(1) }.first()
            // first() always finds a row here, because the upsert above has written this device's
            // row on the same connection.
            val blocked = c.query("SELECT is_blocked FROM terminals WHERE device_id = ?", deviceId) { it.getBoolean(1) }.first()
            // The first failing rule gives the reason, so an inactive licence is reported even if
            // it has also expired. An empty reason means access is granted.
            val reason = when {
                license.status != "ATIVA" -> "Licença não ativa (${license.status})"
                // Both sides are zero-padded yyyy-MM-dd text, so string order matches calendar
                // order. A licence stays valid through its expiry day and is refused from the next
                // day.
                license.expiresAt.isNotBlank() && license.expiresAt < format(System.currentTimeMillis(), "yyyy-MM-dd") ->
                    "Licença expirada"
                // With maxTerminals 10, ten registered devices pass. An eleventh makes the count
                // 11, and then every device of the licence is refused on its next heartbeat, not
                // only the new one.
                terminalCount > license.maxTerminals -> "Limite de ${license.maxTerminals} terminais da licença excedido"
                // Reached only when the licence checks pass; isBlocked below still carries the
                // flag whichever reason won.
                blocked -> "Terminal bloqueado"
                else -> ""
            }
            // isAllowed follows the reason alone, so any reason, including a blocked terminal,
            // refuses access.
            TerminalAccessStatus(
                isAllowed = reason.isEmpty(),
                isBlocked = blocked,
                blockReason = reason,
                licenseStatus = license.status,
                churchName = license.churchName,
                website = license.website
            )
        }
    }

    /**
     * Null marks a failed fetch, so callers can tell it apart from a licence whose catalogue is
     * empty.
     */
    suspend fun fetchProductsFromRemote(licenseKey: String): List<Product>? = withContext(Dispatchers.IO) {
        withDb<List<Product>?>("fetchProductsFromRemote", null) { c ->
            c.query("SELECT * FROM products WHERE license_key = ? ORDER BY sort_order", licenseKey) { rs ->
                Product(
                    id = rs.getString("id"),
                    name = rs.getString("name"),
                    price = rs.getDouble("price"),
                    category = rs.getString("category"),
                    isOutOfStock = rs.getBoolean("is_out_of_stock")
                )
            }
        }
    }

    /**
     * Replaces the licence's whole catalogue with the given list, in one transaction.
     */
    suspend fun saveProductsToRemote(products: List<Product>, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        // Turning off auto-commit groups the delete and all inserts together. commit is only
        // reached after every upsert has succeeded.
        withDb("saveProductsToRemote", false) { c ->
            c.autoCommit = false
            // Deleting first removes products that are missing from the new list; the upserts that
            // follow then insert rather than overwrite.
            c.update("DELETE FROM products WHERE license_key = ?", licenseKey)
            // The list index becomes sort_order, so fetchProductsFromRemote returns the catalogue
            // in the order it was saved. An empty list leaves the licence with no products.
            products.forEachIndexed { index, p ->
                c.upsert(
                    "products", "license_key" to licenseKey, "id" to p.id, "name" to p.name, "price" to p.price,
                    "category" to p.category, "is_out_of_stock" to p.isOutOfStock, "sort_order" to index
                )
            }
            c.commit()
            true
        }
    }

    suspend fun saveSaleToRemote(sale: SaleRecord, json: Json, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        // Upserting by id means resending the same sale rewrites its row instead of adding a
        // second one.
        withDb("saveSaleToRemote", false) { c ->
            c.upsert(
                "sales", "id" to sale.id, "license_key" to licenseKey, "shift_id" to sale.shiftId,
                "terminal_id" to sale.terminalId, "customer_name" to sale.customerName,
                "payment_method" to sale.paymentMethod, "items" to json.encodeToString(itemsSerializer, sale.items),
                "total" to sale.total, "paid" to sale.paid, "change_amount" to sale.change, "timestamp" to sale.timestamp
            )
            true
        }
    }

    suspend fun saveOrderToRemote(order: BarOrder, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        // archived and archived_shift_id are not among the columns, so re-saving an order keeps
        // its archive state, and a new row starts unarchived from the column default.
        withDb("saveOrderToRemote", false) { c ->
            c.upsert(
                "orders", "id" to order.id, "license_key" to licenseKey, "sale_id" to order.saleId,
                "shift_id" to order.shiftId, "customer_name" to order.customerName, "terminal_id" to order.terminalId,
                "payment_method" to order.paymentMethod, "items_summary" to order.itemsSummary,
                "total_price" to order.totalPrice, "status" to order.status, "created_at" to order.createdAt,
                "timestamp" to order.timestamp, "satisfied_at" to order.satisfiedAt,
                "satisfied_timestamp" to order.satisfiedTimestamp
            )
            true
        }
    }

    suspend fun saveShiftToRemote(shift: ShiftRecord, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        withDb("saveShiftToRemote", false) { c ->
            c.upsertShift(shift, licenseKey)
            true
        }
    }

    /**
     * Creates a new open shift. The active shift is the licence's newest open one.
     */
    suspend fun openShiftOnRemote(
        initialFloat: Double,
        terminalId: String,
        cashStaff: String,
        ordersStaff: String,
        licenseKey: String
    ): ShiftRecord? = withContext(Dispatchers.IO) {
        // The shift is built with a random id and the device's local date, written, and returned
        // as built, so it lacks the SQL sales totals that shifts adds.
        withDb<ShiftRecord?>("openShiftOnRemote", null) { c ->
            val now = System.currentTimeMillis()
            val shift = ShiftRecord(
                id = UUID.randomUUID().toString(),
                openTimestamp = now,
                shiftDate = format(now, "yyyy-MM-dd"),
                initialFloat = initialFloat,
                isOpen = true,
                openedByTerminal = terminalId,
                cashStaff = cashStaff,
                ordersStaff = ordersStaff
            )
            c.upsertShift(shift, licenseKey)
            shift
        }
    }

    /**
     * Closes the shift (keeping an earlier close time) and returns it with its sales' totals; null
     * when the licence has no shift with this id.
     */
    suspend fun closeShiftOnRemote(shiftId: String, licenseKey: String): ShiftRecord? = withContext(Dispatchers.IO) {
        // The update is limited to the licence, and the read-back adds the sales totals. An
        // unmatched id updates nothing, and the read then returns null.
        withDb<ShiftRecord?>("closeShiftOnRemote", null) { c ->
            c.update(
                "UPDATE shifts SET is_open = FALSE, close_timestamp = COALESCE(close_timestamp, ?) WHERE id = ? AND license_key = ?",
                System.currentTimeMillis(), shiftId, licenseKey
            )
            c.shifts("s.id = ? AND s.license_key = ?", shiftId, licenseKey).firstOrNull()
        }
    }

    /**
     * Takes satisfied orders out of both monitor lists: this terminal's, or every terminal's when
     * terminalId is null.
     */
    suspend fun archiveSatisfiedOrdersOnRemote(terminalId: String?, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        // Both branches touch only satisfied rows not yet archived, so a second run changes
        // nothing.
        withDb("archiveSatisfiedOrdersOnRemote", false) { c ->
            if (terminalId == null) {
                c.update(
                    "UPDATE orders SET archived = TRUE WHERE status = ? AND archived = FALSE AND license_key = ?",
                    "SATISFEITO", licenseKey
                )
            } else {
                // The terminal filter narrows the change to orders whose terminal_id matches.
                c.update(
                    "UPDATE orders SET archived = TRUE WHERE status = ? AND archived = FALSE AND license_key = ? AND terminal_id = ?",
                    "SATISFEITO", licenseKey, terminalId
                )
            }
            true
        }
    }

    suspend fun archiveSatisfiedOrdersToShift(shiftId: String, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        // Unlike archiveSatisfiedOrdersOnRemote, this covers every terminal of the licence and
        // stamps archived_shift_id, tying the orders to the given shift.
        withDb("archiveSatisfiedOrdersToShift", false) { c ->
            c.update(
                "UPDATE orders SET archived = TRUE, archived_shift_id = ? WHERE status = ? AND archived = FALSE AND license_key = ?",
                shiftId, "SATISFEITO", licenseKey
            )
            true
        }
    }

    /**
     * The monitor's queue, oldest first, across all licences.
     */
    suspend fun fetchPendingOrders(): List<BarOrder> = withContext(Dispatchers.IO) {
        withDb("fetchPendingOrders", emptyList()) { c ->
            c.query("SELECT * FROM orders WHERE status = ? AND archived = FALSE ORDER BY timestamp", "PENDENTE") { order(it) }
        }
    }

    /**
     * Newest satisfied first, across all licences.
     */
    suspend fun fetchSatisfiedOrders(): List<BarOrder> = withContext(Dispatchers.IO) {
        withDb("fetchSatisfiedOrders", emptyList()) { c ->
            c.query(
                "SELECT * FROM orders WHERE status = ? AND archived = FALSE ORDER BY satisfied_timestamp DESC",
                "SATISFEITO"
            ) { order(it) }
        }
    }

    /**
     * SATISFEITO stamps satisfiedAt and satisfiedTimestamp; any other status clears them.
     */
    suspend fun updateOrderStatus(orderId: String, status: String): Boolean = withContext(Dispatchers.IO) {
        // The result is true only when the id matched a row. The status text is stored as given,
        // without being checked against known values.
        withDb("updateOrderStatus", false) { c ->
            val now = System.currentTimeMillis()
            val satisfied = status == "SATISFEITO"
            // format(now) yields 19 characters, matching the VARCHAR(19) column, and the same now
            // feeds both columns so the text and the millis agree.
            c.update(
                "UPDATE orders SET status = ?, satisfied_at = ?, satisfied_timestamp = ? WHERE id = ?",
                status, if (satisfied) format(now) else null, if (satisfied) now else null, orderId
            ) > 0
        }
    }

    suspend fun fetchActiveShiftFromRemote(licenseKey: String): ShiftRecord? = withContext(Dispatchers.IO) {
        // LIMIT 1 keeps the result to one shift even when several are open for the licence.
        withDb<ShiftRecord?>("fetchActiveShiftFromRemote", null) { c ->
            c.shifts("s.license_key = ? AND s.is_open = TRUE ORDER BY s.open_timestamp DESC LIMIT 1", licenseKey).firstOrNull()
        }
    }

    suspend fun fetchClosedShiftsFromRemote(licenseKey: String): List<ShiftRecord> = withContext(Dispatchers.IO) {
        // Open shifts are left out; the closed ones come newest close first.
        withDb("fetchClosedShiftsFromRemote", emptyList()) { c ->
            c.shifts("s.license_key = ? AND s.is_open = FALSE ORDER BY s.close_timestamp DESC", licenseKey)
        }
    }

    /**
     * Matched by id only, not by licence; false when no shift has this id.
     */
    suspend fun updateShiftInitialFloatOnRemote(shiftId: String, newFloat: Double): Boolean = withContext(Dispatchers.IO) {
        withDb("updateShiftInitialFloatOnRemote", false) { c ->
            c.update("UPDATE shifts SET initial_float = ? WHERE id = ?", newFloat, shiftId) > 0
        }
    }

    suspend fun fetchShiftSalesFromRemote(shiftId: String, json: Json): List<SaleRecord> = withContext(Dispatchers.IO) {
        // Selected by shift id alone, newest first.
        withDb("fetchShiftSalesFromRemote", emptyList()) { c ->
            c.query("SELECT * FROM sales WHERE shift_id = ? ORDER BY timestamp DESC", shiftId) { sale(it, json) }
        }
    }

    suspend fun fetchAllSalesFromRemote(json: Json, limit: Int, licenseKey: String): List<SaleRecord> = withContext(Dispatchers.IO) {
        // The limit is bound as a parameter like the licence key. With newest-first order, the
        // call returns the latest sales.
        withDb("fetchAllSalesFromRemote", emptyList()) { c ->
            c.query("SELECT * FROM sales WHERE license_key = ? ORDER BY timestamp DESC LIMIT ?", licenseKey, limit) { sale(it, json) }
        }
    }

    /**
     * Adds up the shift's sales by payment (anything not MBWAY counts as cash) and per terminal;
     * the drawer should hold the float plus the cash sales. Null for an unknown shift.
     */
    suspend fun fetchShiftReportSummary(shiftId: String): ShiftReportSummary? = withContext(Dispatchers.IO) {
        // An unknown shift returns null before any sales are read.
        withDb<ShiftReportSummary?>("fetchShiftReportSummary", null) { c ->
            val shift = c.shifts("s.id = ?", shiftId).firstOrNull() ?: return@withDb null
            // Each sale becomes (terminal, isMbway, total), so the payment test is made once per
            // row.
            val sales = c.query("SELECT terminal_id, payment_method, total FROM sales WHERE shift_id = ?", shiftId) { rs ->
                Triple(rs.getString(1), rs.getString(2) == "MBWAY", rs.getDouble(3))
            }
            // Grouping and then sorting by terminal id makes the summary list alphabetical. For
            // example, T1 with a DINHEIRO sale of 10 and an MBWAY sale of 5 gives total 15, count
            // 2, cash 10 and MBWay 5.
            val terminals = sales.groupBy { it.first }.toSortedMap().map { (terminal, list) ->
                TerminalShiftSummary(
                    terminalId = terminal,
                    totalSales = list.sumOf { it.third },
                    salesCount = list.size,
                    totalDinheiro = list.filter { !it.second }.sumOf { it.third },
                    totalMbway = list.filter { it.second }.sumOf { it.third }
                )
            }
            // Cash is summed from the per-terminal figures. A float of 50 with 10 in cash sales
            // gives 60 in the drawer.
            val cash = terminals.sumOf { it.totalDinheiro }
            // totalSales and salesCount come from the SQL subqueries on the shift row, while the
            // cash and MBWay splits come from the list above; both read the same sales rows.
            ShiftReportSummary(
                shiftId = shift.id,
                shiftDate = shift.shiftDate,
                openedAt = format(shift.openTimestamp),
                closedAt = shift.closeTimestamp?.let { format(it) },
                openedByTerminal = shift.openedByTerminal,
                initialFloat = shift.initialFloat,
                totalSales = shift.totalSales,
                salesCount = shift.salesCount,
                totalDinheiro = cash,
                totalMbway = terminals.sumOf { it.totalMbway },
                totalInDrawer = shift.initialFloat + cash,
                terminalSummaries = terminals,
                isOpen = shift.isOpen,
                cashStaff = shift.cashStaff,
                ordersStaff = shift.ordersStaff
            )
        }
    }

    suspend fun fetchSuspendedAccountsFromRemote(json: Json, licenseKey: String): List<SuspendedAccount> = withContext(Dispatchers.IO) {
        // A row whose items text fails to decode throws, and withDb then returns an empty list for
        // the whole call.
        withDb("fetchSuspendedAccountsFromRemote", emptyList()) { c ->
            c.query("SELECT * FROM suspended_accounts WHERE license_key = ? ORDER BY timestamp DESC", licenseKey) { rs ->
                SuspendedAccount(
                    id = rs.getString("id"),
                    customerName = rs.getString("customer_name"),
                    timestamp = rs.getLong("timestamp"),
                    terminalId = rs.getString("terminal_id"),
                    items = json.decodeFromString(itemsSerializer, rs.getString("items")),
                    total = rs.getDouble("total"),
                    note = rs.getString("note")
                )
            }
        }
    }

    suspend fun saveSuspendedAccountToRemote(account: SuspendedAccount, json: Json, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        // Upserted by id, so saving an edited account replaces its items, total and note.
        withDb("saveSuspendedAccountToRemote", false) { c ->
            c.upsert(
                "suspended_accounts", "id" to account.id, "license_key" to licenseKey,
                "customer_name" to account.customerName, "timestamp" to account.timestamp,
                "terminal_id" to account.terminalId, "items" to json.encodeToString(itemsSerializer, account.items),
                "total" to account.total, "note" to account.note
            )
            true
        }
    }

    suspend fun deleteSuspendedAccountFromRemote(id: String): Boolean = withContext(Dispatchers.IO) {
        // Returns true whether or not a row with this id existed, and the delete is not limited to
        // a licence.
        withDb("deleteSuspendedAccountFromRemote", false) { c ->
            c.update("DELETE FROM suspended_accounts WHERE id = ?", id)
            true
        }
    }

    suspend fun saveMissingItemToRemote(item: BarMissingItem, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        withDb("saveMissingItemToRemote", false) { c ->
            c.upsert(
                "missing_items", "id" to item.id, "license_key" to licenseKey, "item_name" to item.itemName,
                "quantity_or_notes" to item.quantityOrNotes, "reported_by" to item.reportedBy,
                "timestamp" to item.timestamp, "is_resolved" to item.isResolved, "resolved_by" to item.resolvedBy
            )
            true
        }
    }

    suspend fun deleteMissingItemFromRemote(id: String): Boolean = withContext(Dispatchers.IO) {
        // Like the suspended-account delete, this returns true even when no row matched.
        withDb("deleteMissingItemFromRemote", false) { c ->
            c.update("DELETE FROM missing_items WHERE id = ?", id)
            true
        }
    }

    suspend fun fetchMissingItemsFromRemote(licenseKey: String): List<BarMissingItem> = withContext(Dispatchers.IO) {
        withDb("fetchMissingItemsFromRemote", emptyList()) { c ->
            c.query("SELECT * FROM missing_items WHERE license_key = ? ORDER BY is_resolved, timestamp DESC", licenseKey) { rs ->
                BarMissingItem(
                    id = rs.getString("id"),
                    itemName = rs.getString("item_name"),
                    quantityOrNotes = rs.getString("quantity_or_notes"),
                    reportedBy = rs.getString("reported_by"),
                    timestamp = rs.getLong("timestamp"),
                    isResolved = rs.getBoolean("is_resolved"),
                    resolvedBy = rs.getString("resolved_by")
                )
            }
        }
    }

    suspend fun saveHandoverNoteToRemote(note: BarHandoverNote, licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        withDb("saveHandoverNoteToRemote", false) { c ->
            c.upsert(
                "handover_notes", "id" to note.id, "license_key" to licenseKey, "author" to note.author,
                "message" to note.message, "drawer_cash_amount" to note.drawerCashAmount, "timestamp" to note.timestamp
            )
            true
        }
    }

    suspend fun fetchHandoverNotesFromRemote(licenseKey: String): List<BarHandoverNote> = withContext(Dispatchers.IO) {
        // getDouble gives 0.0 for a NULL amount, so wasNull maps it back to null, keeping "no
        // amount given" apart from zero.
        withDb("fetchHandoverNotesFromRemote", emptyList()) { c ->
            c.query("SELECT * FROM handover_notes WHERE license_key = ? ORDER BY timestamp DESC", licenseKey) { rs ->
                BarHandoverNote(
                    id = rs.getString("id"),
                    author = rs.getString("author"),
                    message = rs.getString("message"),
                    drawerCashAmount = rs.getDouble("drawer_cash_amount").takeUnless { rs.wasNull() },
                    timestamp = rs.getLong("timestamp")
                )
            }
        }
    }

    /**
     * Clears every movement of every licence; products, terminals and licences stay.
     */
    suspend fun resetAllMovements(): Boolean = withContext(Dispatchers.IO) {
        // All six deletes share one transaction, committed only when every delete has succeeded;
        // the tables themselves remain.
        withDb("resetAllMovements", false) { c ->
            c.autoCommit = false
            listOf("sales", "orders", "shifts", "suspended_accounts", "missing_items", "handover_notes")
                .forEach { c.update("DELETE FROM $it") }
            c.commit()
            true
        }
    }

    /**
     * Inline, so a return@withDb written in a caller leaves only the block. Any exception, whether
     * from connecting, creating tables, SQL or JSON decoding, is logged with the action name and
     * turned into the failure value.
     */
    private inline fun <T> withDb(action: String, failure: T, block: (Connection) -> T): T =
        try {
            // use closes the connection after the block, whether the block returns or throws.
            connect().use(block)
        } catch (e: Exception) {
            Log.e(TAG, "$action failed", e)
            failure
        }

    private fun connect(): Connection {
        // Read on each call, so changing the properties redirects the next call without a restart.
        val url = System.getProperty("calculadorabar.db.url", DEFAULT_URL)
        val props = Properties().apply {
            setProperty("user", System.getProperty("calculadorabar.db.user", "calculadorabar"))
            setProperty("password", System.getProperty("calculadorabar.db.password", "calculadorabar"))
            setProperty("connectTimeout", CONNECT_TIMEOUT_MS)
        }
        // A new connection is opened per call; nothing is pooled or kept.
        val connection = DriverManager.getConnection(url, props)
        // Compared by URL only, so changing the credentials for the same URL does not rerun the
        // schema.
        if (tablesReadyFor != url) {
            // If a statement fails, the connection is closed before the exception leaves, and the
            // marker stays unset so the next connect tries the schema again.
            try {
                connection.createStatement().use { st -> schema.forEach { st.execute(it) } }
            } catch (e: Exception) {
                connection.close()
                throw e
            }
            // Two calls racing on a fresh URL may both run the schema; the IF NOT EXISTS
            // statements make that harmless.
            tablesReadyFor = url
        }
        return connection
    }

    /**
     * Binds args to the ? markers in order, starting at index 1 as JDBC counts, and returns the
     * number of rows changed.
     */
    private fun Connection.update(sql: String, vararg args: Any?): Int =
        prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, value -> ps.setObject(i + 1, value) }
            ps.executeUpdate()
        }

    /**
     * Binds args the same way and maps each row with row until the cursor runs out, so no rows
     * give an empty list. Both the statement and the result set are closed.
     */
    private fun <T> Connection.query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> =
        prepareStatement(sql).use { ps ->
            args.forEachIndexed { i, value -> ps.setObject(i + 1, value) }
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
        }

    /**
     * Example: upsert("t", "a" to 1, "b" to null) runs INSERT INTO t (a, b) VALUES (?, ?) ON
     * DUPLICATE KEY UPDATE a = VALUES(a), b = VALUES(b). On a key clash, every given column, nulls
     * included, overwrites the stored row, while columns not given keep their values. Table and
     * column names go into the SQL text; only the values are bound.
     */
    private fun Connection.upsert(table: String, vararg values: Pair<String, Any?>) {
        val columns = values.map { it.first }
        update(
            "INSERT INTO $table (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }}) " +
                "ON DUPLICATE KEY UPDATE ${columns.joinToString { "$it = VALUES($it)" }}",
            *values.map { it.second }.toTypedArray()
        )
    }

    /**
     * Shared by saveShiftToRemote and openShiftOnRemote. The sales totals are not columns, so they
     * are never written.
     */
    private fun Connection.upsertShift(shift: ShiftRecord, licenseKey: String) = upsert(
        "shifts", "id" to shift.id, "license_key" to licenseKey, "open_timestamp" to shift.openTimestamp,
        "close_timestamp" to shift.closeTimestamp, "shift_date" to shift.shiftDate,
        "initial_float" to shift.initialFloat, "is_open" to shift.isOpen,
        "opened_by_terminal" to shift.openedByTerminal, "cash_staff" to shift.cashStaff,
        "orders_staff" to shift.ordersStaff
    )

    /**
     * getLong gives 0 for a NULL close_timestamp, and wasNull turns that into null for an open
     * shift.
     */
    private fun Connection.shifts(where: String, vararg args: Any?): List<ShiftRecord> =
        query(SHIFT_SELECT + where, *args) { rs ->
            ShiftRecord(
                id = rs.getString("id"),
                openTimestamp = rs.getLong("open_timestamp"),
                closeTimestamp = rs.getLong("close_timestamp").takeUnless { rs.wasNull() },
                shiftDate = rs.getString("shift_date"),
                initialFloat = rs.getDouble("initial_float"),
                totalSales = rs.getDouble("total_sales"),
                salesCount = rs.getInt("sales_count"),
                isOpen = rs.getBoolean("is_open"),
                openedByTerminal = rs.getString("opened_by_terminal"),
                cashStaff = rs.getString("cash_staff"),
                ordersStaff = rs.getString("orders_staff")
            )
        }

    /**
     * satisfied_timestamp gets the same NULL-to-null handling; satisfied_at is read as text and is
     * null when unset.
     */
    private fun order(rs: ResultSet) = BarOrder(
        id = rs.getString("id"),
        saleId = rs.getString("sale_id"),
        shiftId = rs.getString("shift_id"),
        customerName = rs.getString("customer_name"),
        terminalId = rs.getString("terminal_id"),
        paymentMethod = rs.getString("payment_method"),
        itemsSummary = rs.getString("items_summary"),
        totalPrice = rs.getDouble("total_price"),
        status = rs.getString("status"),
        createdAt = rs.getString("created_at"),
        timestamp = rs.getLong("timestamp"),
        satisfiedAt = rs.getString("satisfied_at"),
        satisfiedTimestamp = rs.getLong("satisfied_timestamp").takeUnless { rs.wasNull() }
    )

    /**
     * Items decode with the caller's Json; undecodable items text throws and empties the whole
     * result through withDb.
     */
    private fun sale(rs: ResultSet, json: Json) = SaleRecord(
        id = rs.getString("id"),
        timestamp = rs.getLong("timestamp"),
        shiftId = rs.getString("shift_id"),
        terminalId = rs.getString("terminal_id"),
        customerName = rs.getString("customer_name"),
        paymentMethod = rs.getString("payment_method"),
        items = json.decodeFromString(itemsSerializer, rs.getString("items")),
        total = rs.getDouble("total"),
        paid = rs.getDouble("paid"),
        change = rs.getDouble("change_amount")
    )

    /**
     * A new SimpleDateFormat is made per call because instances hold mutable state. Locale.US
     * fixes digits and separators, while the device's default time zone decides the wall-clock
     * time.
     */
    private fun format(millis: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
        SimpleDateFormat(pattern, Locale.US).format(Date(millis))
}
