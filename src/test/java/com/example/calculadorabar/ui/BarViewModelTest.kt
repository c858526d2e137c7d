/*
 * View-model tests that run BarViewModel on Robolectric against the real database under a fresh
 * key, checking both the in-memory state flows and the rows the background jobs write. A test
 * calls the view model's public actions synchronously, then polls with waitFor until the remote
 * row appears, because writes run as separate jobs. start() waits for the start-up work to settle
 * before each test. Otherwise late start-up refreshes could overwrite state the test has just set.
 */
package com.example.calculadorabar.ui

import android.app.Application
import android.os.Looper
import com.example.calculadorabar.appContext
import com.example.calculadorabar.data.MySqlDatabaseHelper
import com.example.calculadorabar.openDatabase
import com.example.calculadorabar.useFreshLicenseKey
import com.example.calculadorabar.waitFor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BarViewModelTest {
    private val json = Json { ignoreUnknownKeys = true }
    private lateinit var key: String
    private lateinit var vm: BarViewModel

    @Before
    fun start() {
        // The key returned here is the one the view model uses, and remoteSales and the shift
        // queries read under it.
        key = useFreshLicenseKey()
        vm = BarViewModel(appContext as Application)
        // Start-up has run once the heartbeat (refused: the database holds no licence), the shift
        // refresh and the repository's last start-up step (the handover notes) have answered.
        val prefs = appContext.getSharedPreferences("bar_calculadora_prefs", 0)
        waitFor { !vm.terminalAccess.value.isAllowed && !vm.isRefreshingShift.value && prefs.contains("handover_notes") }
        // The pause and the final waitFor pass give work queued behind those three signals time to
        // finish before any test acts.
        Thread.sleep(300)
        waitFor { true }
    }

    /**
     * Reads at most 300 of the key's sales, which is plenty for one test.
     */
    private fun remoteSales() = runBlocking { MySqlDatabaseHelper.fetchAllSalesFromRemote(json, 300, key) }

    @Test
    fun saleStoresPaidAndChangeAndReachesTheDatabaseAsAPendingOrder() {
        // completeSale returns false for an empty cart and records nothing, so the history is
        // still empty for the single() below.
        assertFalse("an empty cart sells nothing", vm.completeSale("Ninguém"))
        vm.incrementProduct("1")
        vm.incrementProduct("1")
        vm.incrementProduct("4")
        vm.decrementProduct("4")
        // After the decrement and increment, product "4" ends at quantity 1 and product "1" at 2.
        vm.incrementProduct("4")
        vm.setPaidAmount("5,00")
        // "5,001" has three decimals and is rejected, so the text keeps the previous "5,00".
        vm.setPaidAmount("5,001")
        assertEquals("5,00", vm.paidAmountText.value)
        assertEquals(2.60, vm.calculateTotal(), 1e-9)
        // With 5.00 paid on a 2.60 total, the change is 2.40. The lower-case "mbway" is stored
        // upper-cased.
        assertTrue(vm.completeSale("Ana", "mbway"))

        val sale = vm.salesHistory.value.single()
        assertEquals(5.0, sale.paid, 1e-9)
        assertEquals(2.40, sale.change, 1e-9)
        assertEquals("MBWAY", sale.paymentMethod)
        assertEquals(2, sale.items.first { it.productId == "1" }.quantity)
        assertTrue(vm.lastSaleSuccessMessage.value!!.contains("Troco: 2.40€"))
        assertTrue(vm.cart.value.isEmpty())

        // The sale reaches the database first, and only after that does the pending order show up,
        // so the two are awaited separately.
        waitFor { remoteSales().any { it.id == sale.id } }
        waitFor { runBlocking { MySqlDatabaseHelper.fetchPendingOrders() }.any { it.saleId == sale.id } }
        val order = runBlocking { MySqlDatabaseHelper.fetchPendingOrders() }.first { it.saleId == sale.id }
        assertEquals("2x Café, 1x Bolo", order.itemsSummary)
        assertEquals("PENDENTE", order.status)
    }

    @Test
    fun accountsOnHoldAreSuspendedResumedSettledAndCancelledThroughTheDatabase() {
        fun remote() = runBlocking { MySqlDatabaseHelper.fetchSuspendedAccountsFromRemote(json, key) }
        vm.incrementProduct("2")
        // Suspending moves the cart into a held account with its note and empties the cart.
        assertTrue(vm.suspendCurrentCart("Rui", "mesa 2"))
        val rui = vm.suspendedAccounts.value.single()
        waitFor { remote().any { it.id == rui.id && it.note == "mesa 2" } }

        // Resuming puts the items back in the cart and removes the account both locally and
        // remotely.
        vm.resumeSuspendedAccount(rui)
        assertEquals(mapOf("2" to 1), vm.cart.value)
        waitFor { remote().none { it.id == rui.id } }

        assertTrue(vm.suspendCurrentCart("Eva"))
        val eva = vm.suspendedAccounts.value.single()
        waitFor { remote().size == 1 }
        // Settling directly records a sale paid with exactly the account total, so the change is
        // 0. The remote account is deleted.
        assertTrue(vm.settleSuspendedAccountDirect(eva, "DINHEIRO"))
        val settled = vm.salesHistory.value.first()
        assertEquals(eva.total, settled.paid, 1e-9)
        assertEquals(0.0, settled.change, 1e-9)
        waitFor { remote().isEmpty() && remoteSales().any { it.id == settled.id } }

        vm.incrementProduct("3")
        vm.suspendCurrentCart("Zé")
        waitFor { remote().size == 1 }
        // Cancelling drops the account locally right away. The remote delete follows in the
        // background.
        vm.cancelSuspendedAccount(vm.suspendedAccounts.value.single().id)
        assertTrue(vm.suspendedAccounts.value.isEmpty())
        waitFor { remote().isEmpty() }
    }

    @Test
    fun shiftOpensSummarisesChangesFloatAndCloses() {
        // Opens a shift with a float of 50.0. The shift counts as ready once the refresh it starts
        // has finished.
        vm.openShift(50.0, "Maria", "João")
        waitFor { vm.currentShift.value?.cashStaff == "Maria" && !vm.isRefreshingShift.value }
        val shiftId = vm.currentShift.value!!.id
        vm.incrementProduct("5")
        vm.completeSale("Luís", "DINHEIRO")
        vm.incrementProduct("3")
        vm.completeSale("Rita", "MBWAY")
        vm.refreshCurrentShift()
        waitFor { vm.shiftReportSummary.value?.salesCount == 2 && vm.globalShiftSales.value.size == 2 }
        val summary = vm.shiftReportSummary.value!!
        // Product "5" is sold for 1.50 in cash and product "3" for 0.50 by MBWay. The drawer is
        // 50.00 + 1.50 = 51.50, because MBWay is left out.
        assertEquals(1.50, summary.totalDinheiro, 1e-9)
        assertEquals(0.50, summary.totalMbway, 1e-9)
        assertEquals(51.50, summary.totalInDrawer, 1e-9)

        // The new float must show both in the view model and on the stored active shift.
        vm.updateShiftInitialFloat(60.0)
        waitFor { vm.currentShift.value?.initialFloat == 60.0 && !vm.isRefreshingShift.value }
        assertEquals(60.0, runBlocking { MySqlDatabaseHelper.fetchActiveShiftFromRemote(key) }!!.initialFloat, 1e-9)

        vm.closeShift()
        waitFor { vm.currentShift.value == null && vm.closedShifts.value.any { it.id == shiftId } }
        assertFalse(vm.closedShifts.value.first { it.id == shiftId }.isOpen)
        // The closed shift stored remotely carries the total 1.50 + 0.50 = 2.0.
        waitFor { runBlocking { MySqlDatabaseHelper.fetchClosedShiftsFromRemote(key) }.any { it.id == shiftId && it.totalSales == 2.0 } }

        // The historical report is written as a PDF under cacheDir/relatorios.
        vm.shareHistoricalShiftPdf(appContext, vm.closedShifts.value.first { it.id == shiftId })
        waitFor { File(appContext.cacheDir, "relatorios").listFiles().orEmpty().any { it.name.endsWith(".pdf") } }
    }

    @Test
    fun clearingHistoryIsLocalWhileResetClearsEveryMovementButKeepsTheCatalogue() {
        vm.incrementProduct("1")
        vm.completeSale("Paula")
        val saleId = vm.salesHistory.value.single().id
        vm.addMissingItem("Gelo")
        waitFor { remoteSales().any { it.id == saleId } && runBlocking { MySqlDatabaseHelper.fetchMissingItemsFromRemote(key) }.isNotEmpty() }
        // Clearing the history only empties the local list. The sale stays in the database.
        vm.clearHistory()
        assertTrue(vm.salesHistory.value.isEmpty())
        assertTrue(remoteSales().any { it.id == saleId })

        var done: Boolean? = null
        // The reset reports its outcome through the callback. It removes sales and missing items
        // remotely but leaves the product catalogue in place.
        vm.resetAllSystemData { done = it }
        waitFor { done != null }
        assertTrue(done!!)
        assertTrue(vm.missingItems.value.isEmpty())
        assertTrue(remoteSales().isEmpty())
        assertTrue(runBlocking { MySqlDatabaseHelper.fetchMissingItemsFromRemote(key) }.isEmpty())
        assertFalse(runBlocking { MySqlDatabaseHelper.fetchProductsFromRemote(key) }.isNullOrEmpty())
    }

    @Test
    fun closingTheTerminalShiftArchivesItsSatisfiedOrdersAndClearsItsLocalHistory() {
        vm.incrementProduct("1")
        vm.completeSale("Teresa")
        val saleId = vm.salesHistory.value.single().id
        waitFor { runBlocking { MySqlDatabaseHelper.fetchPendingOrders() }.any { it.saleId == saleId } }
        val order = runBlocking { MySqlDatabaseHelper.fetchPendingOrders() }.first { it.saleId == saleId }
        runBlocking { MySqlDatabaseHelper.updateOrderStatus(order.id, "SATISFEITO") }

        // Closing only this terminal's shift archives its satisfied orders and removes the cached
        // sales_history preference.
        vm.closeTerminalShift()
        val prefs = appContext.getSharedPreferences("bar_calculadora_prefs", 0)
        waitFor {
            runBlocking { MySqlDatabaseHelper.fetchSatisfiedOrders() }.none { it.id == order.id } &&
                prefs.getString("sales_history", null) == null
        }
    }

    @Test
    fun terminalSettingsAreKeptAndTheHeartbeatRecordsTheTerminal() {
        // The terminal name is trimmed and the licence key upper-cased before they are stored.
        vm.updateTerminalSettings("  Bar 2 ", "Ana", key.lowercase())
        assertEquals("Bar 2", vm.terminalId.value)
        assertEquals(key, vm.licenseKey.value)
        assertTrue(vm.deviceId.value.matches(Regex("DEV-[0-9A-F]{8}")))
        // The heartbeat that follows the settings change records the new terminal and operator
        // names against the device id.
        waitFor { terminalRow(vm.deviceId.value) == "Bar 2 / Ana" }
        assertEquals("Licença não encontrada", vm.terminalAccess.value.blockReason)
    }

    /**
     * Returns "terminal / operator" for the device's row, or null while no row exists yet.
     */
    private fun terminalRow(deviceId: String): String? =
        openDatabase().use { c ->
            c.prepareStatement("SELECT terminal_name, operator_name FROM terminals WHERE device_id = ?").use { ps ->
                ps.setString(1, deviceId)
                ps.executeQuery().use { rs -> if (rs.next()) "${rs.getString(1)} / ${rs.getString(2)}" else null }
            }
        }

    @Test
    fun missingItemsAndHandoverNotesKeepTheirNotesAndTerminal() {
        vm.addMissingItem("Leite", "2 pacotes")
        val item = vm.missingItems.value.single()
        assertEquals("2 pacotes", item.quantityOrNotes)
        // With no terminal set, the default "Terminal 1" is used as reporter, resolver and note
        // author.
        assertEquals("Terminal 1", item.reportedBy)
        // Each write is its own background job: let the first land before the item changes again.
        waitFor { runBlocking { MySqlDatabaseHelper.fetchMissingItemsFromRemote(key) }.isNotEmpty() }
        vm.resolveMissingItem(item.id)
        assertEquals("Terminal 1", vm.missingItems.value.single().resolvedBy)
        // The optional drawer amount is kept on the note.
        vm.addHandoverNote("Faltam trocos", 35.5)
        assertEquals(35.5, vm.handoverNotes.value.single().drawerCashAmount!!, 1e-9)
        waitFor {
            runBlocking { MySqlDatabaseHelper.fetchMissingItemsFromRemote(key) }.singleOrNull()?.isResolved == true &&
                runBlocking { MySqlDatabaseHelper.fetchHandoverNotesFromRemote(key) }.singleOrNull()?.author == "Terminal 1"
        }
    }

    @Test
    fun autoSyncPicksUpAShiftOpenedOnAnotherTerminalWithinSixSeconds() {
        waitFor { !vm.isRefreshingShift.value }
        val other = runBlocking { MySqlDatabaseHelper.openShiftOnRemote(20.0, "Terminal 2", "", "", key) }!!
        Thread.sleep(500)
        // Running only the tasks that are due shows no shift yet, so the shift opened elsewhere
        // isn't picked up straight away.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, vm.currentShift.value)
        // Moving the main looper forward 6 seconds lets the periodic sync run, and it adopts the
        // other terminal's shift.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        waitFor { vm.currentShift.value?.id == other.id }
    }
}
