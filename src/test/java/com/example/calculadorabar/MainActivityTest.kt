package com.example.calculadorabar

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun restoreDatabase() {
        useConfiguredDatabase()
    }

    private fun hasText(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The README's start command: MainActivity against the configured database, printing Caixa's texts. */
    @Test
    fun opensOnCaixa() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The database holds no licence, so once the heartbeat answers Caixa says why.
            rule.waitUntil(20_000) { hasText("Motivo: Licença não encontrada") }
            rule.onNodeWithText("Fechar conta").assertDoesNotExist()
            rule.onNodeWithContentDescription(BarTab.PRODUCTS.title).assertDoesNotExist()
            rule.onNodeWithText("Abrir configurações").assertExists()
            val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen: $it") }
                    node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("screen: [$it]") }
                }
        }
    }

    @Test
    fun walksToEveryTabAndBack() {
        // Unreachable database: the terminal keeps its default access and works from its cache.
        useOfflineDatabase()
        ActivityScenario.launch(MainActivity::class.java).use {
            listOf(BarTab.PRODUCTS, BarTab.STOCKS, BarTab.HISTORY, BarTab.MONITOR).forEach { tab ->
                rule.onNodeWithContentDescription(tab.title).performClick()
                rule.onNodeWithContentDescription("Voltar", substring = true).performClick()
                rule.waitUntil(5_000) { hasText("Carrinho") }
            }
        }
    }
}
