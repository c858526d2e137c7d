/*
 * Compose tests for the history and orders-monitor screens, and for a single order row, all
 * against the real database. Each test drives a BarViewModel or BarRepository directly, renders
 * one screen with setContent, then polls the semantics tree and the database until the expected
 * text or rows appear. Names carry a random tag so rows from other runs on the shared database can
 * be told apart. The monitor test disables automatic clock advance and moves the clock by hand
 * while it waits.
 */
package com.example.calculadorabar.ui

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.calculadorabar.data.BarOrder
import com.example.calculadorabar.data.BarRepository
import com.example.calculadorabar.data.MySqlDatabaseHelper
import com.example.calculadorabar.registerComposeHostActivity
import com.example.calculadorabar.useFreshLicenseKey
import com.example.calculadorabar.waitFor
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HistoryAndMonitorTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so this runs before
     * composeRule is created.
     */
    init {
        registerComposeHostActivity()
    }

    @get:Rule
    val composeRule = createComposeRule()
    private val tag = UUID.randomUUID().toString().take(6)

    /**
     * Locale.US makes the decimal separator a dot, matching the screens' amounts, e.g. 0.8 becomes
     * "0.80 €".
     */
    private fun money(v: Double) = String.format(Locale.US, "%.2f €", v)

    private fun waitForText(text: String) = composeRule.waitUntil(20_000) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the screen's scrollable container until a node containing the text is composed, then
     * returns the first node that matches.
     */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        return composeRule.onAllNodesWithText(text, substring = true)[0]
    }

    /**
     * Each poll moves the main clock 100 ms before it checks, which is needed once automatic
     * advance is off.
     */
    private fun advanceUntil(condition: () -> Boolean) = composeRule.waitUntil(20_000) {
        composeRule.mainClock.advanceTimeBy(100)
        condition()
    }

    private fun sell(vm: BarViewModel, customer: String, productId: String, qty: Int, payment: String = "DINHEIRO") {
        repeat(qty) { vm.incrementProduct(productId) }
        assertTrue(vm.completeSale(customer, payment))
    }

    @Test
    fun historyShowsSalesAndSummaryMakesReportAndClosesShift() {
        // A fresh key keeps other runs' sales out of this shift's summary.
        useFreshLicenseKey()
        val vm = BarViewModel(app)
        val terminal = "Hist-$tag"
        val staff = "Caixa-$tag"
        vm.setTerminalId(terminal)
        vm.openShift(20.0, staff, "Pedidos-$tag")
        waitFor { vm.currentShift.value?.cashStaff == staff && vm.products.value.isNotEmpty() }
        val shiftId = vm.currentShift.value!!.id
        val p = vm.products.value.first { it.price > 0 }
        // The paid amount is set once before both sales, and only the first sale's row is checked
        // against it.
        vm.setPaidAmount("10")
        sell(vm, "Ana-$tag", p.id, 2)
        sell(vm, "Rui-$tag", p.id, 1, "MBWAY")

        composeRule.setContent { HistoryScreen(vm, onBack = {}) }
        waitForText("Ana-$tag")
        // The change is 10 - 2 × price. For example, a price of 0.80 shows "Troco 8.40 €".
        composeRule.onNodeWithText("Pago ${money(10.0)} • Troco ${money(10.0 - 2 * p.price)}", substring = true).assertExists()

        // The refresh is only pressed once both sales are stored, so the summary it loads includes
        // them.
        composeRule.waitUntil(20_000) { runBlocking { MySqlDatabaseHelper.fetchShiftSalesFromRemote(shiftId, Json) }.size == 2 }
        composeRule.onNodeWithContentDescription("Atualizar turno").performClick()
        // The terminal line has 3 units sold in 2 sales: 2 × price in cash and 1 × price by MBWay.
        val terminalLine = "$terminal: ${money(3 * p.price)} (2 vendas) • Dinheiro ${money(2 * p.price)} • MBWay ${money(p.price)}"
        waitForText(terminalLine)
        scrollTo("Rui-$tag")

        scrollTo("Dinheiro contado na gaveta").performTextInput("25")
        // The expected drawer is the float plus cash sales. For example, with a price of 0.80 the
        // difference is 25 - 21.60 = +3.40.
        val diff = 25.0 - (20.0 + 2 * p.price)
        scrollTo("Diferença: ${String.format(Locale.US, "%+.2f €", diff)}")
        scrollTo("Abrir relatório").performClick()

        scrollTo("Fechar turno geral").performClick()
        composeRule.onNodeWithText("Confirmar").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { vm.currentShift.value == null && vm.closedShifts.value.any { it.id == shiftId } }
        scrollTo("Caixa: $staff")

        // The report opened above has to leave a PDF file in the cache.
        val pdfs = File(app.cacheDir, "relatorios").listFiles().orEmpty().filter { it.name.endsWith(".pdf") }
        assertTrue("no PDF under cacheDir/relatorios", pdfs.isNotEmpty())
    }

    @Test
    fun monitorShowsSaleAsPendingMovesItToSatisfiedAndBack() {
        val vm = BarViewModel(app)
        val customer = "Mon-$tag"
        // Matches a node with the label whose parent also contains this customer's name, which
        // picks the button on this run's order card.
        val button = { label: String -> hasText(label) and hasParent(hasAnyDescendant(hasText(customer))) }
        // The monitor's reads resume off the main thread, so frames run only when the test moves the clock.
        composeRule.mainClock.autoAdvance = false
        composeRule.setContent { OrdersMonitorScreen() }
        waitFor { vm.products.value.isNotEmpty() }
        sell(vm, customer, vm.products.value.first { it.price > 0 }.id, 1)
        var orderId = ""
        // The sale's order is written in the background, so the test polls until it is pending.
        composeRule.waitUntil(20_000) {
            orderId = runBlocking { MySqlDatabaseHelper.fetchPendingOrders() }.find { it.customerName == customer }?.id.orEmpty()
            orderId.isNotEmpty()
        }
        // The pending grid is shared by every run, so scroll to this order's key.
        val shown = {
            runCatching { composeRule.onNode(hasScrollToKeyAction()).performScrollToKey(orderId) }.isSuccess &&
                composeRule.onAllNodes(hasText(customer)).fetchSemanticsNodes().isNotEmpty()
        }
        advanceUntil(shown)
        // Once marked satisfied, the order leaves the pending grid.
        composeRule.onNode(button("Satisfeito")).performClick()
        advanceUntil { composeRule.onAllNodes(hasText(customer)).fetchSemanticsNodes().isEmpty() }

        composeRule.onNodeWithText("Satisfeitos", substring = true).performClick()
        composeRule.mainClock.advanceTimeBy(100)
        // Types the customer name into the screen's only editable field before waiting for this
        // order's button.
        composeRule.onNode(hasSetTextAction()).performTextInput(customer)
        advanceUntil { composeRule.onAllNodes(button("Voltar a pendente")).fetchSemanticsNodes().isNotEmpty() }
        // A satisfied order shows its delivery label on the same card.
        composeRule.onNode(hasText("Entregue:", substring = true) and hasParent(hasAnyDescendant(hasText(customer)))).assertExists()
        composeRule.onNode(button("Voltar a pendente")).performClick()

        composeRule.onNodeWithText("Pendentes", substring = true).performClick()
        // Sending the order back to pending makes it reappear in the pending grid.
        advanceUntil(shown)
    }

    @Test
    fun orderRowButtonMarksTheStoredOrderSatisfiedAndMovesIt() {
        val repo = BarRepository(app)
        val order = BarOrder(id = UUID.randomUUID().toString(), customerName = "Act-$tag", itemsSummary = "1x Café", createdAt = "2025-01-01 10:00:00", timestamp = 1L)
        // This copy is never stored in the database, unlike the order saved below.
        val unknown = order.copy(id = UUID.randomUUID().toString(), customerName = "Nobody-$tag")
        val pending = mutableStateOf(listOf(order, unknown))
        val satisfied = mutableStateOf(emptyList<BarOrder>())
        assertTrue(runBlocking { MySqlDatabaseHelper.saveOrderToRemote(order, repo.getLicenseKey()) })
        composeRule.setContent {
            val scope = rememberCoroutineScope()
            Column {
                // Each row's action gets the same pending and satisfied state holders that the
                // assertions read.
                listOf(order, unknown).forEach { OrderRowContent(scope, repo, it, pending, satisfied) { Text("Entregar ${it.customerName}") } }
            }
        }
        // The click on the unknown order comes first. Its update finds no row, so the row stays in
        // pending.
        composeRule.onNodeWithText("Entregar Nobody-$tag").performClick()
        composeRule.onNodeWithText("Entregar Act-$tag").performClick()
        waitFor { satisfied.value.any { it.id == order.id && it.satisfiedAt != null } }
        // Only the stored order moved, now carrying satisfiedAt, so pending holds just the unknown
        // order.
        assertEquals(listOf(unknown), pending.value)
    }
}
