/*
 * Integration tests that drive MySqlDatabaseHelper against a live database, scoping every row to a
 * random key so runs don't see each other's data. Each test builds SaleRecord and BarOrder values
 * with the small factories below, writes them, then reads them back through the matching fetch
 * calls. Together the tests cover the order status cycle, shift totals and report summaries,
 * archiving, product replacement and the heartbeat. The last test switches to an unreachable
 * database and checks that every call returns a failure value instead of throwing.
 */
package com.example.calculadorabar.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.calculadorabar.openDatabase
import com.example.calculadorabar.useConfiguredDatabase
import com.example.calculadorabar.useOfflineDatabase
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MySqlDatabaseHelperTest {
    private val db = MySqlDatabaseHelper
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * JUnit builds a new instance for each test method, so every test gets its own key, and the
     * "fetch by key" assertions only see rows written in that test.
     */
    private val key = "TEST-" + UUID.randomUUID().toString().take(8)

    private fun newId() = UUID.randomUUID().toString()
    /**
     * Each sale has one line of quantity 2 at total / 2 each, and the amount paid is fixed at 5.0,
     * so the change is 5.0 - total. For example, a total of 1.6 gives a change of 3.4.
     */
    private fun sale(shiftId: String?, terminal: String, payment: String, total: Double) = SaleRecord(
        newId(), System.currentTimeMillis(), shiftId, terminal, "Ana", payment,
        listOf(SaleItem("1", "Café", 2, total / 2, total)), total, 5.0, 5.0 - total
    )

    /**
     * Copies the sale's identifying fields so the order can be traced back to it by saleId.
     * createdAt is a fixed text because the equality checks compare it verbatim.
     */
    private fun order(sale: SaleRecord) = BarOrder(
        id = newId(), saleId = sale.id, shiftId = sale.shiftId, customerName = sale.customerName,
        terminalId = sale.terminalId, paymentMethod = sale.paymentMethod, itemsSummary = "2x Café",
        totalPrice = sale.total, createdAt = "2025-01-01 10:00:00", timestamp = sale.timestamp
    )

    @Test
    fun saleAndOrderAreStoredAndOrderMovesBetweenMonitorLists() = runBlocking {
        // Creates the tables on first use. Later calls must also succeed, or the rest of this test
        // fails.
        assertTrue(db.initTables())
        val sale = sale(null, "T-$key", "DINHEIRO", 1.6)
        assertTrue(db.saveSaleToRemote(sale, json, key))
        // The key is fresh, so the newest 10 sales under it are exactly this one, and the list
        // compares equal field by field.
        assertEquals(listOf(sale), db.fetchAllSalesFromRemote(json, 10, key))
        val order = order(sale)
        assertTrue(db.saveOrderToRemote(order, key))
        assertEquals(order, db.fetchPendingOrders().single { it.id == order.id })
        assertTrue(db.updateOrderStatus(order.id, "SATISFEITO"))
        assertTrue(db.fetchPendingOrders().none { it.id == order.id })
        val satisfied = db.fetchSatisfiedOrders().single { it.id == order.id }
        // When an order is satisfied, satisfiedAt is filled as "yyyy-MM-dd HH:mm:ss" and a numeric
        // satisfiedTimestamp is set.
        assertTrue(satisfied.satisfiedAt!!.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
        assertNotNull(satisfied.satisfiedTimestamp)
        assertTrue(db.updateOrderStatus(order.id, "PENDENTE"))
        assertTrue(db.fetchSatisfiedOrders().none { it.id == order.id })
        // Going back to PENDENTE must clear the satisfied fields, because the order has to equal
        // the unchanged original again.
        assertEquals(order, db.fetchPendingOrders().single { it.id == order.id })
        // An id with no row updates nothing and reports false.
        assertFalse(db.updateOrderStatus(newId(), "SATISFEITO"))
    }

    @Test
    fun shiftOpensAndClosesWithTotalsAndReportSummary() = runBlocking {
        // Opens a shift with a float of 20.0. The shift read back as active must equal the
        // returned value.
        val shift = db.openShiftOnRemote(20.0, "Caixa A", "Rui", "Eva", key)!!
        assertEquals(shift, db.fetchActiveShiftFromRemote(key))
        db.saveSaleToRemote(sale(shift.id, "Caixa A", "DINHEIRO", 3.0), json, key)
        db.saveSaleToRemote(sale(shift.id, "Caixa A", "MBWAY", 1.5), json, key)
        db.saveSaleToRemote(sale(shift.id, "Caixa B", "DINHEIRO", 2.0), json, key)
        val active = db.fetchActiveShiftFromRemote(key)!!
        // The active shift is recomputed from its sales across both terminals: 3.0 + 1.5 + 2.0 =
        // 6.5 over 3 sales.
        assertEquals(6.5, active.totalSales, 1e-9)
        assertEquals(3, active.salesCount)
        assertEquals(3, db.fetchShiftSalesFromRemote(shift.id, json).size)
        val summary = db.fetchShiftReportSummary(shift.id)!!
        // Cash is 3.0 + 2.0 = 5.0. The drawer is the float plus cash, 20.0 + 5.0 = 25.0, and MBWay
        // money is not counted in it.
        assertEquals(5.0, summary.totalDinheiro, 1e-9)
        assertEquals(1.5, summary.totalMbway, 1e-9)
        assertEquals(25.0, summary.totalInDrawer, 1e-9)
        // One summary per terminal, listed in name order here. Caixa A has 3.0 cash + 1.5 MBWay =
        // 4.5 over 2 sales, and Caixa B has 2.0 cash only.
        assertEquals(
            listOf(TerminalShiftSummary("Caixa A", 4.5, 2, 3.0, 1.5), TerminalShiftSummary("Caixa B", 2.0, 1, 2.0, 0.0)),
            summary.terminalSummaries
        )
        assertNull(db.fetchShiftReportSummary(newId()))
        // Closing keeps the totals and stamps a close time. After that the key has no active shift
        // and exactly one closed shift.
        val closed = db.closeShiftOnRemote(shift.id, key)!!
        assertFalse(closed.isOpen)
        assertNotNull(closed.closeTimestamp)
        assertEquals(6.5, closed.totalSales, 1e-9)
        assertNull(db.fetchActiveShiftFromRemote(key))
        assertEquals(listOf(closed), db.fetchClosedShiftsFromRemote(key))
        assertNull(db.closeShiftOnRemote(newId(), key))
    }

    @Test
    fun archivingHidesSatisfiedOrdersByTerminalThenAll() = runBlocking {
        val mine = order(sale(null, "T1-$key", "DINHEIRO", 1.0))
        val other = order(sale(null, "T2-$key", "MBWAY", 2.0))
        val pending = order(sale(null, "T1-$key", "DINHEIRO", 1.0))
        listOf(mine, other, pending).forEach { db.saveOrderToRemote(it, key) }
        db.updateOrderStatus(mine.id, "SATISFEITO")
        db.updateOrderStatus(other.id, "SATISFEITO")
        // With a terminal given, only that terminal's satisfied orders are archived, so T2's
        // satisfied order stays listed.
        assertTrue(db.archiveSatisfiedOrdersOnRemote("T1-$key", key))
        val satisfiedIds = db.fetchSatisfiedOrders().map { it.id }
        assertFalse(mine.id in satisfiedIds)
        assertTrue(other.id in satisfiedIds)
        // A null terminal archives every remaining satisfied order under the key.
        assertTrue(db.archiveSatisfiedOrdersOnRemote(null, key))
        assertTrue(db.fetchSatisfiedOrders().none { it.id == other.id })
        // Archiving leaves pending orders alone, and archived orders don't come back as pending.
        val pendingIds = db.fetchPendingOrders().map { it.id }
        assertTrue(pending.id in pendingIds)
        assertFalse(mine.id in pendingIds)
    }

    @Test
    fun productsOfTheLicenceAreReplacedByTheGivenList() = runBlocking {
        val cafe = Product("1", "Café", 0.8, "Bebidas")
        assertTrue(db.saveProductsToRemote(listOf(cafe, Product("2", "Bolo", 1.0)), key))
        // Saving replaces the whole catalogue for the key, so "Bolo" disappears and only the
        // out-of-stock "Café" remains.
        assertTrue(db.saveProductsToRemote(listOf(cafe.copy(isOutOfStock = true)), key))
        assertEquals(listOf(cafe.copy(isOutOfStock = true)), db.fetchProductsFromRemote(key))
    }

    @Test
    fun heartbeatRecordsTheTerminalAndRefusesAnUnknownKey() = runBlocking {
        val device = "DEV-$key"
        // The key has no licence row, so access is refused. The terminal is still recorded, as the
        // query below shows.
        val status = db.heartbeatAndCheckAccess(device, "Caixa 9", "Rui", "CALCULADORA", key)
        assertFalse(status.isAllowed)
        assertEquals("Licença não encontrada", status.blockReason)
        openDatabase().use { c ->
            c.prepareStatement("SELECT terminal_name, license_key FROM terminals WHERE device_id = ?").use { ps ->
                ps.setString(1, device)
                ps.executeQuery().use { rs ->
                    assertTrue(rs.next())
                    assertEquals("Caixa 9", rs.getString(1))
                    assertEquals(key, rs.getString(2))
                }
            }
        }
    }

    @Test
    fun unreachableDatabaseGivesFailureValuesWithoutThrowing() = runBlocking {
        // The finally block restores the configured database even when an assertion fails, so
        // later tests aren't left offline.
        useOfflineDatabase()
        try {
            assertFalse(db.initTables())
            assertFalse(db.testConnection())
            // When offline, the heartbeat returns the default status and list fetches return
            // empty, while nullable fetches return null.
            assertEquals(TerminalAccessStatus(), db.heartbeatAndCheckAccess("DEV-X", "T", "", "CALCULADORA", key))
            assertNull(db.fetchProductsFromRemote(key))
            assertFalse(db.saveSaleToRemote(sale(null, "T", "DINHEIRO", 1.0), json, key))
            assertNull(db.openShiftOnRemote(10.0, "T", "", "", key))
            assertNull(db.fetchShiftReportSummary("x"))
            assertTrue(db.fetchPendingOrders().isEmpty())
        } finally {
            useConfiguredDatabase()
        }
    }
}
