/*
 * Builds the history and shift screen, which reads six state flows from the view model and shows
 * them as one scrolling list: this terminal's sales, the summary and sales of the shift shared by
 * all terminals, the cash-closing form, the closed shifts and the data-reset actions. The screen
 * only holds what the user types and which confirmation is pending; every other value comes from
 * the flows, and every action is a view-model call. Actions that destroy data go through the
 * Confirmation state first, and run only after the dialog is confirmed. The expected drawer amount
 * and the difference are recomputed on every recomposition.
 */
package com.example.calculadorabar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calculadorabar.data.SaleRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Any value other than "MBWAY", including an empty or unknown method, is labelled as cash. This
 * matches the expected-drawer fallback below, which counts every non-MBWAY sale as cash.
 */
private fun paymentLabel(method: String) = if (method == "MBWAY") "MBWay" else "Dinheiro"

/**
 * Builds a new SimpleDateFormat on every call and formats in the device's default locale and time
 * zone, so a sale at 14:05 local time shows as "14:05" with the default pattern.
 */
private fun time(timestamp: Long, pattern: String = "HH:mm") = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))

/** A question shown before a destructive action; the action runs only on "Confirmar". */
private class Confirmation(val title: String, val message: String, val action: () -> Unit)

/**
 * Has no state of its own beyond the typed cash, the notes and the pending confirmation, so
 * leaving the screen discards what was typed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(viewModel: BarViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Each collectAsState makes the screen recompose whenever the view model publishes a new
    // value, so the lists and totals follow remote updates without extra calls.
    val sales by viewModel.salesHistory.collectAsState()
    val globalSales by viewModel.globalShiftSales.collectAsState()
    val summary by viewModel.shiftReportSummary.collectAsState()
    val closedShifts by viewModel.closedShifts.collectAsState()
    val currentShift by viewModel.currentShift.collectAsState()
    val isRefreshing by viewModel.isRefreshingShift.collectAsState()

    var countedCashText by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Holds the question now on screen; null means no dialog is shown.
    var confirmation by remember { mutableStateOf<Confirmation?>(null) }

    // Without a remote summary the expected drawer is worked out the way the PDF report does it.
    val expectedDrawer = summary?.totalInDrawer
        ?: ((currentShift?.initialFloat ?: 0.0) + globalSales.filter { it.paymentMethod != "MBWAY" }.sumOf { it.total })
    // The difference stays null while countedCash is null, which hides the difference line and
    // passes null to the report calls. For example, with 65.00 counted and 67.00 expected the
    // difference is -2.00.
    val countedCash = parseAmount(countedCashText)
    val difference = countedCash?.let { it - expectedDrawer }

    // Confirming clears the state before running the action, so the dialog closes even if the
    // action triggers further recomposition. Dismissing or pressing Cancelar drops the action
    // without running it.
    confirmation?.let { c ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = { Text(c.title) },
            text = { Text(c.message) },
            confirmButton = {
                TextButton(onClick = { confirmation = null; c.action() }) { Text("Confirmar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = null }) { Text("Cancelar") }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Histórico e Turno", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar à Calculadora")
                    }
                },
                actions = {
                    if (isRefreshing) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    IconButton(onClick = { viewModel.refreshCurrentShift() }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Atualizar turno")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ==================== VENDAS DESTE TERMINAL ====================
            item { SectionTitle("Vendas deste terminal (${sales.size})") }
            // The header above still shows the count, so an empty terminal reads "(0)" followed by
            // this message instead of cards.
            if (sales.isEmpty()) item { Text("Sem vendas registadas neste terminal.", color = Color.Gray) }
            items(sales) { sale -> SaleCard(sale) }

            // ==================== TURNO GERAL ====================
            item { SectionTitle("Turno geral (todos os terminais)") }
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // The local copy lets the compiler smart-cast the delegated state
                        // property, which cannot be narrowed directly.
                        val s = summary
                        if (s == null) {
                            // Tells "no open shift" apart from an open shift whose summary has not
                            // arrived.
                            Text(if (currentShift == null) "Sem turno aberto." else "Resumo do turno indisponível.", color = Color.Gray)
                        } else {
                            Text("Turno ${s.shiftDate} • aberto por ${s.openedByTerminal} ${s.openedAt}", fontWeight = FontWeight.Bold)
                            // The staff line appears only when at least one of the two names is
                            // filled in.
                            if (s.cashStaff.isNotBlank() || s.ordersStaff.isNotBlank()) Text("Caixa: ${s.cashStaff} • Pedidos: ${s.ordersStaff}", fontSize = 13.sp)
                            SummaryLine("Fundo de caixa inicial", euros(s.initialFloat))
                            SummaryLine("Total de vendas (${s.salesCount})", euros(s.totalSales))
                            SummaryLine("Dinheiro", euros(s.totalDinheiro))
                            SummaryLine("MBWay", euros(s.totalMbway))
                            SummaryLine("Esperado na gaveta", euros(s.totalInDrawer))
                            // Adds one compact line per terminal with its own totals and
                            // cash/MBWay split, under the shift-wide totals.
                            s.terminalSummaries.forEach { t ->
                                Text(
                                    "${t.terminalId}: ${euros(t.totalSales)} (${t.salesCount} vendas) • Dinheiro ${euros(t.totalDinheiro)} • MBWay ${euros(t.totalMbway)}",
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }
            item { Text("Vendas do turno em todos os terminais (${globalSales.size})", fontWeight = FontWeight.SemiBold) }
            items(globalSales) { sale ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The weight lets long customer names take the leftover width and wrap, while
                    // the amount stays pinned to the right edge.
                    Text("${time(sale.timestamp)} • ${sale.terminalId} • ${sale.customerName}", fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text("${euros(sale.total)} ${paymentLabel(sale.paymentMethod)}", fontSize = 13.sp)
                }
            }

            // ==================== FECHO DE CAIXA ====================
            item { SectionTitle("Fecho de caixa") }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = countedCashText,
                        onValueChange = { countedCashText = it },
                        label = { Text("Dinheiro contado na gaveta (€)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Shows the same figure the difference is measured against, whether it came
                    // from the summary or from the local fallback.
                    SummaryLine("Esperado na gaveta", euros(expectedDrawer))
                    if (difference != null) {
                        // The half-cent tolerance keeps rounding noise from turning the line red.
                        // A difference of -0.004 is shown in green, while -0.01 or any real
                        // shortfall is shown in red. A surplus is always green.
                        val color = if (difference < -0.005) Color(0xFFEF4444) else Color(0xFF22C55E)
                        // Locale.US fixes the decimal point, and the "+" flag always prints the
                        // sign, e.g. "+1.50 €" or "-2.00 €".
                        Text("Diferença: ${String.format(Locale.US, "%+.2f €", difference)}", color = color, fontWeight = FontWeight.Bold)
                    }
                    OutlinedTextField(
                        value = notes,
                        onValueChange = { notes = it },
                        label = { Text("Notas do fecho") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both report buttons pass the counted cash, the difference and the notes
                        // exactly as they stand now. The first two are null when no amount could
                        // be read.
                        Button(onClick = { viewModel.openShiftPdf(context, countedCash, difference, notes) }, modifier = Modifier.weight(1f)) {
                            Text("Abrir relatório")
                        }
                        OutlinedButton(onClick = { viewModel.shareShiftPdf(context, countedCash, difference, notes) }, modifier = Modifier.weight(1f)) {
                            Text("Partilhar relatório")
                        }
                    }
                    // Unlike the general close below, this button stays enabled even without an
                    // open shift.
                    OutlinedButton(
                        onClick = {
                            confirmation = Confirmation("Fechar turno do terminal", "Fechar o turno deste terminal? Os pedidos satisfeitos são arquivados e o histórico local é limpo.") {
                                viewModel.closeTerminalShift()
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Fechar turno do terminal") }
                    // Disabled while there is no current shift, so the general close can only be
                    // requested for a shift that exists.
                    Button(
                        onClick = {
                            confirmation = Confirmation("Fechar turno geral", "Fechar o turno geral de todos os terminais?") { viewModel.closeShift() }
                        },
                        enabled = currentShift != null,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Fechar turno geral") }
                    OutlinedButton(
                        onClick = {
                            confirmation = Confirmation("Arquivar satisfeitos", "Arquivar todos os pedidos já satisfeitos?") { viewModel.archiveSatisfiedOrders() }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Arquivar satisfeitos") }
                }
            }

            // ==================== TURNOS FECHADOS ====================
            item { SectionTitle("Turnos fechados (${closedShifts.size})") }
            if (closedShifts.isEmpty()) item { Text("Ainda não há turnos fechados.", color = Color.Gray) }
            items(closedShifts) { shift ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Empty when the shift has no close timestamp, so the "fechado" part
                            // is simply left out.
                            val closedAt = shift.closeTimestamp?.let { " • fechado ${time(it, "dd/MM HH:mm")}" } ?: ""
                            // A blank shift date falls back to the opening timestamp formatted as
                            // a date.
                            Text("${shift.shiftDate.ifBlank { time(shift.openTimestamp, "yyyy-MM-dd") }} • ${shift.openedByTerminal}$closedAt", fontWeight = FontWeight.Bold)
                            Text("${euros(shift.totalSales)} em ${shift.salesCount} vendas • fundo ${euros(shift.initialFloat)}", fontSize = 13.sp)
                            if (shift.cashStaff.isNotBlank() || shift.ordersStaff.isNotBlank()) {
                                Text("Caixa: ${shift.cashStaff} • Pedidos: ${shift.ordersStaff}", fontSize = 12.sp, color = Color.Gray)
                            }
                        }
                        // Each closed shift gets its own report built from that shift object,
                        // independent of the closing form above.
                        IconButton(onClick = { viewModel.shareHistoricalShiftPdf(context, shift) }) {
                            Icon(Icons.Filled.Share, contentDescription = "Partilhar relatório do turno")
                        }
                    }
                }
            }

            // ==================== DADOS ====================
            item { SectionTitle("Dados") }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(bottom = 24.dp)) {
                    OutlinedButton(
                        onClick = {
                            confirmation = Confirmation("Limpar histórico", "Apagar o histórico de vendas deste terminal?") { viewModel.clearHistory() }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Limpar histórico") }
                    // The error container colour sets the reset button apart from the ordinary
                    // outlined actions.
                    Button(
                        onClick = {
                            confirmation = Confirmation("Repor todos os dados", "Apagar TODOS os dados, neste terminal e na base de dados partilhada? Não pode ser desfeito.") {
                                viewModel.resetAllSystemData()
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Repor todos os dados") }
                }
            }
        }
    }
}

/**
 * Shared heading style; the top padding adds space between sections beyond the list's 8 dp
 * spacing.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Label on the left and bold value on the right, spread across the full width.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/**
 * Card for one local sale: time, customer and total on top, then the items, then payment, amount
 * paid and change.
 */
@Composable
private fun SaleCard(sale: SaleRecord) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${time(sale.timestamp)} • ${sale.customerName}", fontWeight = FontWeight.Bold)
                Text(euros(sale.total), fontWeight = FontWeight.Bold)
            }
            // Lists every item as quantity and name, e.g. "2x Imperial, 1x Água".
            Text(sale.items.joinToString(", ") { "${it.quantity}x ${it.productName}" }, fontSize = 13.sp)
            Text(
                "${paymentLabel(sale.paymentMethod)} • Pago ${euros(sale.paid)} • Troco ${euros(sale.change)}",
                fontSize = 12.sp,
                color = Color.Gray
            )
        }
    }
}
