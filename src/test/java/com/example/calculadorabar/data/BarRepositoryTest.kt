package com.example.calculadorabar.data

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.calculadorabar.useConfiguredDatabase
import com.example.calculadorabar.useOfflineDatabase
import com.example.calculadorabar.appContext
import com.example.calculadorabar.useFreshLicenseKey
import com.example.calculadorabar.waitFor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BarRepositoryTest {
    private val json = Json { ignoreUnknownKeys = true }
    private val prefs get() = appContext.getSharedPreferences("bar_calculadora_prefs", Context.MODE_PRIVATE)

    @After
    fun online() {
        useConfiguredDatabase()
    }

    /** A repository whose start-up sync with the database has run: its last step writes the handover notes. */
    private fun startedRepository(): BarRepository {
        prefs.edit().remove("handover_notes").commit()
        return BarRepository(appContext).also { waitFor { prefs.contains("handover_notes") } }
    }

    private fun sale(id: String, shiftId: String? = null) =
        SaleRecord(id, System.currentTimeMillis(), shiftId, items = listOf(SaleItem("1", "Café", 1, 0.8, 0.8)), total = 0.8, paid = 1.0, change = 0.2)

    @Test
    fun startUpSyncTakesTheRemoteCatalogueElsePushesTheLocalOne() {
        val key = useFreshLicenseKey()
        val remote = listOf(Product("r1", "Sumo", 1.2, "Bebidas"), Product("11", "Água", 0.5, "Bebidas"))
        runBlocking { MySqlDatabaseHelper.saveProductsToRemote(remote, key) }
        prefs.edit().putString("products", json.encodeToString(BarRepository.DEFAULT_PRODUCTS)).commit()
        startedRepository()
        assertEquals(remote, json.decodeFromString<List<Product>>(prefs.getString("products", null)!!))

        val otherKey = useFreshLicenseKey()
        val local = listOf(Product("l1", "Tosta", 2.0), Product("11", "Água", 0.5))
        prefs.edit().putString("products", json.encodeToString(local)).commit()
        startedRepository()
        assertEquals(local, runBlocking { MySqlDatabaseHelper.fetchProductsFromRemote(otherKey) })
    }

    @Test
    fun withoutTheDatabaseTheLocalCacheAnswers() {
        useOfflineDatabase()
        val repo = BarRepository(appContext)
        assertEquals(TerminalAccessStatus(), runBlocking { repo.heartbeatAndCheckAccess() })

        val shift = runBlocking { repo.openShiftRemote(10.0, "Terminal 9", "Ana", "Rui") }
        assertEquals("Terminal 9", shift.openedByTerminal)
        assertEquals(shift, repo.getCurrentShift())
        assertEquals(shift, runBlocking { repo.refreshCurrentShiftFromRemote() })

        repo.addSaleRecord(sale("s1", shift.id))
        repo.addSaleRecord(sale("s2"))
        assertEquals(listOf("s1"), runBlocking { repo.fetchShiftSalesFromRemote(shift.id) }.map { it.id })

        val account = SuspendedAccount("a1", "Eva", 1L, items = emptyList(), total = 2.0)
        repo.saveSuspendedAccount(account)
        assertEquals(listOf(account), runBlocking { repo.refreshSuspendedAccountsFromRemote() })

        val closed = runBlocking { repo.closeShiftRemote(shift.id) }
        assertFalse(closed.isOpen)
        assertNotNull(closed.closeTimestamp)
        assertEquals(null, repo.getCurrentShift())
        assertEquals(listOf(closed), repo.getClosedShifts())
    }

    @Test
    fun closedShiftsComeNewestCloseFirst() {
        useOfflineDatabase()
        val repo = BarRepository(appContext)
        listOf(100L, null, 300L).forEachIndexed { i, closedAt ->
            repo.saveClosedShift(ShiftRecord("t$i", openTimestamp = 50L * i, closeTimestamp = closedAt, isOpen = false))
        }
        assertEquals(listOf("t2", "t0", "t1"), repo.getClosedShifts().map { it.id })
    }

    @Test
    fun syncAllSalesAndShiftsPushesWhatWasKeptLocally() {
        val key = useFreshLicenseKey()
        val repo = startedRepository()
        val shift = ShiftRecord("sh-$key", openTimestamp = 1L, initialFloat = 5.0)
        prefs.edit()
            .putString("sales_history", json.encodeToString(listOf(sale("sale-$key", shift.id))))
            .putString("current_shift", json.encodeToString(shift))
            .commit()
        repo.syncAllSalesAndShiftsToRemote()
        waitFor {
            runBlocking { MySqlDatabaseHelper.fetchActiveShiftFromRemote(key) }?.totalSales == 0.8
        }
    }

    @Test
    fun topLevelWritersSaveUnderTheRepositoryLicence() {
        val key = useFreshLicenseKey()
        val repo = startedRepository()
        runBlocking {
            saveProducts(listOf(Product("p", "Bifana", 3.0)), repo)
            saveHandoverNote(BarHandoverNote("n-$key", message = "Olá", timestamp = 1L), repo)
            saveMissingItem(BarMissingItem("m-$key", "Gelo", timestamp = 1L), repo)
            saveSuspendedAccount(SuspendedAccount("a-$key", "Eva", 1L, items = emptyList(), total = 1.0), repo)
            val opened = openShiftRemote(repo, 20.0, "Terminal 3", "Ana", "Rui")
            assertEquals(opened, repo.getCurrentShift())
            val later = ShiftRecord("o-$key", openTimestamp = opened.openTimestamp + 1, initialFloat = 25.0)
            saveCurrentShift(later, repo)
            assertEquals(later.id, MySqlDatabaseHelper.fetchActiveShiftFromRemote(key)!!.id)
            saveClosedShift(ShiftRecord("c-$key", openTimestamp = 1L, closeTimestamp = 9L, isOpen = false), repo)

            assertEquals(listOf("Bifana"), MySqlDatabaseHelper.fetchProductsFromRemote(key)!!.map { it.name })
            assertEquals("Olá", MySqlDatabaseHelper.fetchHandoverNotesFromRemote(key).single().message)
            assertEquals("Gelo", MySqlDatabaseHelper.fetchMissingItemsFromRemote(key).single().itemName)
            assertEquals("Eva", MySqlDatabaseHelper.fetchSuspendedAccountsFromRemote(json, key).single().customerName)
            assertEquals(listOf("c-$key"), MySqlDatabaseHelper.fetchClosedShiftsFromRemote(key).map { it.id })
        }
    }
}
