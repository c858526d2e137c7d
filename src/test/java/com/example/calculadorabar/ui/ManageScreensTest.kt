/*
 * Compose tests for the product and stock/notes management screens, run against the database under
 * the fixed key "PRODSTOCK-TEST". setUp seeds the remote catalogue and a handover note. It then
 * builds a view model whose cached catalogue is marked, and waits until the start-up sync has
 * replaced it and the seeded note has loaded. Each UI action is then checked both in the view
 * model and, by polling, in the database. The second test builds another view model with its
 * caches dropped to show that the data comes back from the database.
 */
package com.example.calculadorabar.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.calculadorabar.data.BarHandoverNote
import com.example.calculadorabar.registerComposeHostActivity
import com.example.calculadorabar.waitFor
import com.example.calculadorabar.data.BarRepository
import com.example.calculadorabar.data.MySqlDatabaseHelper
import com.example.calculadorabar.data.Product
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Runs against the real database (default settings), under a licence key of its own.
@RunWith(AndroidJUnit4::class)
class ManageScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("bar_calculadora_prefs", Context.MODE_PRIVATE)
    /**
     * The key is the same on every run, so names carry the run suffix and setUp resets the
     * catalogue first.
     */
    private val key = "PRODSTOCK-TEST"
    private val run = System.currentTimeMillis().toString().takeLast(6)
    private lateinit var viewModel: BarViewModel

    init {
        registerComposeHostActivity()
    }

    @get:Rule
    val composeRule = createComposeRule()

    /**
     * A failed fetch becomes an empty list, so the checks below need a non-empty result to pass.
     */
    private fun remoteProducts() = runBlocking { MySqlDatabaseHelper.fetchProductsFromRemote(key) }.orEmpty()
    /**
     * The screen's lazy list is the node that supports scrolling to an index.
     */
    private fun list() = composeRule.onNode(hasScrollToIndexAction())

    // The catalogue is cached with a leading space, so we see when the repository's start-up sync
    // has replaced it with the remote one (a later overwrite would undo the test's edits).
    private fun newViewModel(): BarViewModel {
        val defaults = Json.encodeToString(ListSerializer(Product.serializer()), BarRepository.DEFAULT_PRODUCTS)
        // commit() writes synchronously, so the view model built next reads these values.
        prefs.edit().putString("license_key", key).putString("products", " $defaults")
            .remove("missing_items").remove("handover_notes").commit()
        return BarViewModel(app).also { waitFor { !prefs.getString("products", "")!!.startsWith(" ") } }
    }

    @Before
    fun setUp() {
        runBlocking {
            // Resets the remote catalogue to the defaults and seeds a note before any view model
            // starts.
            MySqlDatabaseHelper.saveProductsToRemote(BarRepository.DEFAULT_PRODUCTS, key)
            MySqlDatabaseHelper.saveHandoverNoteToRemote(BarHandoverNote(id = "prodstock-seed", message = "Início", timestamp = 0), key)
        }
        viewModel = newViewModel()
        // The view model's own start-up refresh has landed once the seeded note shows.
        waitFor { viewModel.handoverNotes.value.isNotEmpty() }
    }

    @Test
    fun productsAddEditDeleteAndResetReachTheDatabase() {
        composeRule.setContent { ProductsManageScreen(viewModel) {} }
        val name = "Bifana $run"

        composeRule.onNodeWithContentDescription("Adicionar produto").performClick()
        composeRule.onNodeWithText("Nome").performTextInput(name)
        // The comma decimal "2,5" is accepted and stored as 2.5.
        composeRule.onNodeWithText("Preço (€)").performTextInput("2,5")
        // Replaces the category field's existing text instead of appending to it.
        composeRule.onNodeWithText("Categoria").performTextReplacement("Comidas")
        composeRule.onNodeWithText("Guardar").performClick()
        waitFor { remoteProducts().any { it.name == name && it.price == 2.5 && it.category == "Comidas" } }
        val added = viewModel.products.value.single { it.name == name }

        list().performScrollToNode(hasText(name))
        composeRule.onNode(hasContentDescription("Editar") and hasAnyAncestor(hasText(name))).performClick()
        composeRule.onNodeWithText("Preço (€)").performTextReplacement("3.20")
        composeRule.onNodeWithText("Guardar").performClick()
        // Editing keeps the product id and changes only the price.
        waitFor { remoteProducts().any { it.id == added.id && it.price == 3.2 } }
        assertEquals(added.copy(price = 3.2), viewModel.products.value.single { it.id == added.id })

        list().performScrollToNode(hasText("Chá"))
        // Deleting "Chá" removes the product with id "3" everywhere.
        composeRule.onNode(hasContentDescription("Apagar") and hasAnyAncestor(hasText("Chá"))).performClick()
        waitFor { remoteProducts().let { p -> p.isNotEmpty() && p.none { it.id == "3" } } }
        assertEquals(null, viewModel.products.value.find { it.id == "3" })

        // The reset, once confirmed, restores exactly the default catalogue and drops the added
        // product.
        composeRule.onNodeWithText("Repor").performClick()
        composeRule.onNodeWithText("Confirmar").performClick()
        waitFor { remoteProducts() == BarRepository.DEFAULT_PRODUCTS }
        assertEquals(BarRepository.DEFAULT_PRODUCTS, viewModel.products.value)
        list().performScrollToNode(hasText("Chá"))
        composeRule.onNodeWithText(name).assertDoesNotExist()
    }

    @Test
    fun stockFaltasAndNoteReachASecondViewModel() {
        composeRule.setContent { StockAndNotesScreen(viewModel) {} }
        val item = "Guardanapos $run"
        val message = "Faltam moedas $run"
        // Matches the toggleable "Bolo" row, which is product "4".
        val bolo = hasText("Bolo") and isToggleable()

        list().performScrollToNode(bolo)
        composeRule.onNode(bolo).performClick().assertIsOn()
        waitFor { remoteProducts().any { it.id == "4" && it.isOutOfStock } }

        list().performScrollToNode(hasText("Artigo em falta"))
        composeRule.onNodeWithText("Artigo em falta").performTextInput(item)
        composeRule.onNodeWithText("Quantidade / notas").performTextInput("2 pacotes")
        composeRule.onNodeWithText("Registar falta").performScrollTo().performClick()
        val resolve = hasContentDescription("Resolver") and hasAnyAncestor(hasText(item))
        list().performScrollToNode(resolve)
        composeRule.onNode(resolve).performClick()
        // Resolving records the default terminal name as the resolver.
        composeRule.onNode(hasText("Resolvido por Terminal 1") and hasText(item)).assertExists()

        list().performScrollToNode(hasText("Mensagem"))
        composeRule.onNodeWithText("Mensagem").performTextInput(message)
        // "45,5" is stored as 45.5 and shown as "45.50 €".
        composeRule.onNodeWithText("Dinheiro na gaveta (€, opcional)").performTextInput("45,5")
        composeRule.onNodeWithText("Deixar nota").performScrollTo().performClick()
        list().performScrollToNode(hasText(message))
        composeRule.onNode(hasText(message) and hasText("Gaveta: 45.50 €", substring = true)).assertExists()
        // Both rows must be stored before the second view model starts, because it only sees what
        // the database holds.
        waitFor {
            runBlocking {
                MySqlDatabaseHelper.fetchMissingItemsFromRemote(key).any { it.itemName == item && it.isResolved } &&
                    MySqlDatabaseHelper.fetchHandoverNotesFromRemote(key).any { it.message == message && it.drawerCashAmount == 45.5 }
            }
        }

        // A second terminal: local caches dropped, everything comes back from the database.
        val other = newViewModel()
        // Also asks for a full refresh, in addition to the start-up sync.
        other.refreshAllRemoteData()
        waitFor {
            other.products.value.any { it.id == "4" && it.isOutOfStock } &&
                other.missingItems.value.any { it.itemName == item && it.quantityOrNotes == "2 pacotes" && it.isResolved } &&
                other.handoverNotes.value.any { it.message == message && it.drawerCashAmount == 45.5 && it.author == "Terminal 1" }
        }
    }
}
