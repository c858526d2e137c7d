/*
 * Draws the till screen for one terminal: a product grid filtered by category, the cart with its
 * total and change, payment and customer fields, and the list of suspended accounts. All of it is
 * read from BarViewModel flows and written back through its methods. When the terminal has no
 * access, the whole body becomes a lock notice and only the settings dialog stays reachable. Two
 * dialogs, one for terminal settings and one for opening a shift or changing its float, are driven
 * by local flags and drawn over the scaffold. Customer name, note, payment method and the
 * empty-cart warning live only in this screen and reset after a successful sale or suspension.
 */
package com.example.calculadorabar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calculadorabar.BarTab
import java.util.Locale

/**
 * Locale.US fixes the decimal point, so 3.5 renders as "3.50 €" whatever the device language.
 */
internal fun euros(value: Double) = String.format(Locale.US, "%.2f €", value)

/**
 * Accepts a comma as the decimal separator: " 2,5 " gives 2.5, while blank or non-numeric text
 * gives null.
 */
internal fun parseAmount(text: String) = text.trim().replace(',', '.').toDoubleOrNull()

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CalculatorScreen(
    viewModel: BarViewModel,
    onManageProductsClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onOpenMonitor: () -> Unit,
    onOpenStocks: () -> Unit
) {
    // Each collectAsState recomposes the screen when its flow emits, so the view model stays the
    // owner of these values.
    val terminalId by viewModel.terminalId.collectAsState()
    val operatorName by viewModel.operatorName.collectAsState()
    val access by viewModel.terminalAccess.collectAsState()
    val products by viewModel.products.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val cart by viewModel.cart.collectAsState()
    val paidText by viewModel.paidAmountText.collectAsState()
    val shift by viewModel.currentShift.collectAsState()
    val suspended by viewModel.suspendedAccounts.collectAsState()
    val successMessage by viewModel.lastSaleSuccessMessage.collectAsState()

    // remember keeps these values across recompositions only; they are lost when the screen leaves
    // composition.
    var showSettings by remember { mutableStateOf(false) }
    var showShift by remember { mutableStateOf(false) }
    var customerName by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Uses the same codes the database helper sums, where anything other than MBWAY counts as
    // cash.
    var paymentMethod by remember { mutableStateOf("DINHEIRO") }
    var warning by remember { mutableStateOf<String?>(null) }

    // Either a refused access or a blocked terminal locks the till, so the blocked flag alone is
    // enough even when isAllowed is true.
    val blocked = !access.isAllowed || access.isBlocked
    // Keyed on cart and products, so the total is recomputed only when one of them changes;
    // calculateTotal reads the view model's state itself.
    val total = remember(cart, products) { viewModel.calculateTotal() }
    // Also keyed on paidText, because the change depends on the amount paid.
    val change = remember(cart, products, paidText) { viewModel.calculateChange() }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Column {
                            Text(terminalId, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text(
                                if (operatorName.isBlank()) "Sem operador" else "Operador: $operatorName",
                                fontSize = 12.sp,
                                maxLines = 1,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    },
                    actions = {
                        IconButton(onClick = { showSettings = true }) {
                            Icon(Icons.Filled.Settings, contentDescription = "Configurações")
                        }
                    }
                )
                // The shift line and the navigation icons are hidden while the terminal is locked.
                if (!blocked) {
                    Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            shift?.let { "Turno aberto · fundo ${euros(it.initialFloat)}" } ?: "Sem turno aberto",
                            modifier = Modifier.weight(1f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Each icon and its description come from BarTab, and the action comes
                        // from the matching callback passed in.
                        listOf(
                            BarTab.PRODUCTS to onManageProductsClick,
                            BarTab.STOCKS to onOpenStocks,
                            BarTab.HISTORY to onHistoryClick,
                            BarTab.MONITOR to onOpenMonitor
                        ).forEach { (tab, onClick) ->
                            IconButton(onClick = onClick) {
                                Icon(tab.icon, contentDescription = tab.title)
                            }
                        }
                    }
                }
            }
        }
    ) { padding ->
        if (blocked) {
            // Shows the reason, or a dash when blockReason is blank, together with the licence
            // status and church name from the last access check.
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(Icons.Filled.Lock, contentDescription = null, tint = Color(0xFFEF4444))
                Text("Terminal sem acesso", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Motivo: ${access.blockReason.ifBlank { "—" }}")
                Text("Licença: ${access.licenseStatus}")
                Text("Igreja: ${access.churchName}")
                // The settings dialog is the only action offered here; it is where the terminal
                // name, operator or licence key can be changed.
                Button(onClick = { showSettings = true }) { Text("Abrir configurações") }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The banner shows while the view model holds a message, and its close button asks
                // the view model to clear it.
                successMessage?.let { message ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFDCFCE7))
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 12.dp)) {
                            Text(message, modifier = Modifier.weight(1f), color = Color(0xFF14532D))
                            IconButton(onClick = { viewModel.dismissSuccessMessage() }) {
                                Icon(Icons.Filled.Close, contentDescription = "Fechar mensagem")
                            }
                        }
                    }
                }
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp, 8.dp, 8.dp, 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One button serves both cases: with no open shift it opens a new one,
                    // otherwise it edits the float.
                    OutlinedButton(onClick = { showShift = true }, modifier = Modifier.align(Alignment.End)) {
                        Text(if (shift == null) "Abrir turno" else "Alterar fundo")
                    }

                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        viewModel.getCategories().forEach { category ->
                            FilterChip(category == selectedCategory, { viewModel.setSelectedCategory(category) }, label = { Text(category) })
                        }
                    }

                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        products.filter { selectedCategory == "Todos" || it.category == selectedCategory }.forEach { product ->
                            Card({ viewModel.incrementProduct(product.id) }, Modifier.width(96.dp), enabled = !product.isOutOfStock) {
                                Column(modifier = Modifier.padding(8.dp)) {
                                    Text(product.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                    Text(
                                        if (product.isOutOfStock) "Esgotado" else euros(product.price),
                                        fontSize = 12.sp,
                                        color = if (product.isOutOfStock) Color(0xFFEF4444) else MaterialTheme.colorScheme.primary
                                    )
                                }
                            }
                        }
                    }

                    HorizontalDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Carrinho", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.clearCart() }) { Text("Limpar carrinho") }
                    }
                    if (cart.isEmpty()) Text("Sem produtos no carrinho", color = Color.Gray)
                    // Built once per recomposition, so each cart line finds its product without a
                    // scan.
                    val byId = products.associateBy { it.id }
                    // A cart id that is no longer in the catalogue is skipped, so it gets no line
                    // here.
                    cart.forEach { (productId, qty) ->
                        val product = byId[productId] ?: return@forEach
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${qty}x ${product.name}", modifier = Modifier.weight(1f))
                            IconButton(onClick = { viewModel.decrementProduct(productId) }) {
                                Icon(Icons.Filled.Remove, contentDescription = "Retirar ${product.name}")
                            }
                            IconButton(onClick = { viewModel.incrementProduct(productId) }) {
                                Icon(Icons.Filled.Add, contentDescription = "Adicionar ${product.name}")
                            }
                            // The line price is unit price times quantity: 2x at 1.50 shows 3.00
                            // €.
                            Text(euros(product.price * qty))
                        }
                    }
                    Text("Total: ${euros(total)}", fontSize = 20.sp, fontWeight = FontWeight.Bold)

                    // Every keystroke goes to the view model, which owns the text and uses it for
                    // the change.
                    OutlinedTextField(
                        paidText, { viewModel.setPaidAmount(it) }, Modifier.fillMaxWidth(), label = { Text("Valor pago (€)") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each shortcut sets 5, 10 or 20 as the paid amount.
                        listOf(5, 10, 20).forEach { amount ->
                            OutlinedButton(onClick = { viewModel.quickSetPaid(amount.toDouble()) }) { Text("$amount €") }
                        }
                    }
                    Text("Troco: ${euros(change)}", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF16A34A))
                    OutlinedTextField(customerName, { customerName = it }, Modifier.fillMaxWidth(), label = { Text("Nome do cliente") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("DINHEIRO" to "Dinheiro", "MBWAY" to "MBWay").forEach { (method, label) ->
                            FilterChip(paymentMethod == method, { paymentMethod = method }, label = { Text(label) })
                        }
                    }
                    // The warning is shown only while the cart is empty, so adding an item hides
                    // it without clearing it.
                    if (cart.isEmpty()) warning?.let { Text(it, color = Color(0xFFEF4444), fontWeight = FontWeight.Bold) }
                    // completeSale's result decides the outcome: true clears the customer field
                    // and the warning, false sets the warning.
                    Button(onClick = {
                        if (viewModel.completeSale(customerName, paymentMethod)) {
                            customerName = ""
                            warning = null
                        } else warning = "Carrinho vazio: nada a cobrar."
                    }, modifier = Modifier.fillMaxWidth()) { Text("Fechar conta") }

                    OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Nota da conta em espera") }, singleLine = true)
                    // Suspending follows the same pattern and also clears the note on success.
                    OutlinedButton(onClick = {
                        if (viewModel.suspendCurrentCart(customerName, note)) {
                            customerName = ""
                            note = ""
                            warning = null
                        } else warning = "Carrinho vazio: nada a suspender."
                    }, modifier = Modifier.fillMaxWidth()) { Text("Suspender conta") }

                    // The header appears only when there are accounts; for an empty list the cards
                    // below draw nothing anyway.
                    if (suspended.isNotEmpty()) {
                        HorizontalDivider()
                        Text("Contas em espera (${suspended.size})", fontWeight = FontWeight.Bold)
                    }
                    suspended.forEach { account ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(account.customerName, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                    Text(euros(account.total), fontWeight = FontWeight.Bold)
                                    IconButton(onClick = { viewModel.cancelSuspendedAccount(account.id) }) {
                                        Icon(Icons.Filled.Delete, contentDescription = "Cancelar conta de ${account.customerName}")
                                    }
                                }
                                // Gives text such as "2x A, 1x B — note · T1"; the note part
                                // appears only when it is not blank.
                                Text(
                                    account.items.joinToString { "${it.quantity}x ${it.productName}" } +
                                        (if (account.note.isNotBlank()) " — ${account.note}" else "") + " · ${account.terminalId}",
                                    fontSize = 12.sp,
                                    color = Color.Gray
                                )
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Retomar hands the account to the view model to resume it,
                                    // while the two pay buttons settle it directly with DINHEIRO
                                    // or MBWAY.
                                    TextButton(onClick = { viewModel.resumeSuspendedAccount(account) }) { Text("Retomar") }
                                    TextButton(onClick = { viewModel.settleSuspendedAccountDirect(account, "DINHEIRO") }) { Text("Pagar Dinheiro") }
                                    TextButton(onClick = { viewModel.settleSuspendedAccountDirect(account, "MBWAY") }) { Text("Pagar MBWay") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The fields are remembered inside this if, so they start from the current settings each time
    // the dialog opens and are discarded on cancel.
    if (showSettings) {
        val licenseKey by viewModel.licenseKey.collectAsState()
        val deviceId by viewModel.deviceId.collectAsState()
        // Edits stay local until Guardar sends all three values in one call.
        var terminal by remember { mutableStateOf(terminalId) }
        var operator by remember { mutableStateOf(operatorName) }
        var license by remember { mutableStateOf(licenseKey) }
        AlertDialog(
            onDismissRequest = { showSettings = false },
            title = { Text("Configurações do terminal") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = terminal, onValueChange = { terminal = it }, label = { Text("Nome do terminal") }, singleLine = true)
                    OutlinedTextField(value = operator, onValueChange = { operator = it }, label = { Text("Operador") }, singleLine = true)
                    OutlinedTextField(value = license, onValueChange = { license = it }, label = { Text("Chave de licença") }, singleLine = true)
                    // The device id is shown read-only; it is the key of this terminal's row in
                    // the terminals table.
                    Text("ID do dispositivo: $deviceId", fontSize = 12.sp, color = Color.Gray)
                }
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.updateTerminalSettings(terminal, operator, license)
                    showSettings = false
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { showSettings = false }) { Text("Cancelar") } }
        )
    }

    // State here is also created fresh on each opening.
    if (showShift) {
        // Captured once, so the title, the fields and the confirm action agree on whether a shift
        // exists.
        val openShift = shift
        // An open shift pre-fills its float with two decimals, so 50.0 becomes "50.00"; a new
        // shift starts blank.
        var floatText by remember { mutableStateOf(openShift?.let { String.format(Locale.US, "%.2f", it.initialFloat) } ?: "") }
        var cashStaff by remember { mutableStateOf("") }
        var ordersStaff by remember { mutableStateOf("") }
        // Parsed on every recomposition. Null or a negative amount keeps the confirm button
        // disabled, so "12,5" enables it and "-1" does not.
        val amount = parseAmount(floatText)
        AlertDialog(
            onDismissRequest = { showShift = false },
            title = { Text(if (openShift == null) "Novo turno" else "Alterar fundo de caixa") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        floatText, { floatText = it }, label = { Text("Fundo de caixa (€)") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    // Staff names are asked only when opening a shift; changing the float leaves
                    // the shift's staff as they are.
                    if (openShift == null) {
                        OutlinedTextField(value = cashStaff, onValueChange = { cashStaff = it }, label = { Text("Equipa da caixa") }, singleLine = true)
                        OutlinedTextField(value = ordersStaff, onValueChange = { ordersStaff = it }, label = { Text("Equipa dos pedidos") }, singleLine = true)
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = amount != null && amount >= 0.0,
                    onClick = {
                        if (amount != null) {
                            // Staff names are trimmed before being passed on; for an open shift
                            // only the float changes.
                            if (openShift == null) viewModel.openShift(amount, cashStaff.trim(), ordersStaff.trim())
                            else viewModel.updateShiftInitialFloat(amount)
                        }
                        showShift = false
                    }
                ) { Text(if (openShift == null) "Abrir" else "Guardar") }
            },
            dismissButton = { TextButton(onClick = { showShift = false }) { Text("Cancelar") } }
        )
    }
}
