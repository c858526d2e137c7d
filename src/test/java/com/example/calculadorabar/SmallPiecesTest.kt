package com.example.calculadorabar

import com.example.calculadorabar.data.BarHandoverNote
import com.example.calculadorabar.data.BarRepositoryHandoverNotesComparator
import com.example.calculadorabar.data.BarRepositorySalesHistoryComparator
import com.example.calculadorabar.data.BarRepositorySuspendedAccountsComparator
import com.example.calculadorabar.data.DefaultDataRepository
import com.example.calculadorabar.data.SaleRecord
import com.example.calculadorabar.data.SuspendedAccount
import com.example.calculadorabar.ui.DefaultContentType
import com.example.calculadorabar.ui.ItemContentTypeProvider
import com.example.calculadorabar.ui.ItemKeyProvider
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SmallPiecesTest {
    @Test
    fun defaultDataRepositoryEmitsOneListToEachCollector() = runBlocking {
        val repository = DefaultDataRepository()
        assertEquals(listOf(listOf("Android")), repository.getData().toList())
        assertEquals(listOf(listOf("Android")), repository.getData().toList())
    }

    @Test
    fun itemAdaptorsAnswerForTheItemAtTheIndex() {
        val items = listOf("Café", "Bolo")
        assertEquals("key-Bolo", ItemKeyProvider({ "key-$it" }, items)(1))
        assertEquals("type-Café", ItemContentTypeProvider({ "type-$it" }, items)(0))
        assertNull(ItemContentTypeProvider(DefaultContentType, items)(1))
        runCatching { ItemKeyProvider({ it!! }, items)(2) }.let { assert(it.exceptionOrNull() is IndexOutOfBoundsException) }
    }

    @Test
    fun comparatorsPutTheNewestFirst() {
        val sales = listOf(1L, 3L, 2L).map { SaleRecord("s$it", it, items = emptyList(), total = 0.0, paid = 0.0, change = 0.0) }
        assertEquals(listOf(3L, 2L, 1L), sales.sortedWith(BarRepositorySalesHistoryComparator()).map { it.timestamp })
        val notes = listOf(2L, 5L).map { BarHandoverNote("n$it", message = "", timestamp = it) }
        assertEquals(listOf(5L, 2L), notes.sortedWith(BarRepositoryHandoverNotesComparator()).map { it.timestamp })
        val accounts = listOf(4L, 9L).map { SuspendedAccount("a$it", "", it, items = emptyList(), total = 0.0) }
        assertEquals(listOf(9L, 4L), accounts.sortedWith(BarRepositorySuspendedAccountsComparator()).map { it.timestamp })
    }
}
