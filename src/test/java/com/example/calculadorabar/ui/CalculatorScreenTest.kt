/*
 * Compose UI test of the sale flow on MainActivity with the database switched off. It checks the
 * empty-cart refusal, the running total, the change and the success message.
 */
package com.example.calculadorabar.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.calculadorabar.MainActivity
import com.example.calculadorabar.useConfiguredDatabase
import com.example.calculadorabar.useOfflineDatabase
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement

@RunWith(AndroidJUnit4::class)
class CalculatorScreenTest {

    /**
     * Launches MainActivity for each test.
     */
    private val composeRule = createAndroidComposeRule<MainActivity>()

    // The database is unreachable here: the terminal keeps its default access and sells from its cache.
    private val offline = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                useOfflineDatabase()
                try {
                    base.evaluate()
                } finally {
                    useConfiguredDatabase()
                }
            }
        }
    }

    /**
     * Because offline is the outer rule, the database is cut before the activity starts and
     * restored only after it has been torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(offline).around(composeRule)

    /**
     * Polls the semantics tree for up to 20 seconds until a node with the text exists.
     */
    private fun waitForText(text: String, substring: Boolean = false) = composeRule.waitUntil(20_000) {
        composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun emptyCartIsRefusedThenSaleShowsChangeAndMessageWithoutWarning() {
        // The catalogue comes from the local cache, since the database can't be reached.
        waitForText("Bolo")
        composeRule.onNodeWithText("Fechar conta").performScrollTo().performClick()
        composeRule.onNodeWithText("Carrinho vazio: nada a cobrar.").performScrollTo().assertIsDisplayed()

        composeRule.onNodeWithText("Bolo").performScrollTo().performClick()
        composeRule.onNodeWithText("Chá").performScrollTo().performClick()
        // "Bolo" plus "Chá" gives a total of 1.50, and 5 paid gives a change of 3.50.
        composeRule.onNodeWithText("Total: 1.50 €").performScrollTo().assertIsDisplayed()

        composeRule.onNodeWithText("Valor pago (€)").performScrollTo().performTextInput("5")
        composeRule.onNodeWithText("Troco: 3.50 €").performScrollTo().assertIsDisplayed()
        composeRule.onNodeWithText("Fechar conta").performScrollTo().performClick()
        // The success message writes the change without a space before "€", unlike the change
        // field.
        waitForText("Troco: 3.50€", substring = true)
        composeRule.onNodeWithText("Total: 0.00 €").performScrollTo().assertIsDisplayed()
        // After a sale that succeeds, the empty-cart warning is no longer shown.
        composeRule.onNodeWithText("Carrinho vazio", substring = true).assertDoesNotExist()
    }
}
