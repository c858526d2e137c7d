/*
 * Draws a bar order as a dark card with a single coloured action button. The two public wrappers
 * only choose the colour and label, and the caller supplies what the button does.
 * OrderSatisfyAction is a callable that can be passed as that handler. It works on list states the
 * caller owns: once the repository call succeeds, it drops the order from the pending list and
 * reloads the satisfied list.
 */
package com.example.calculadorabar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calculadorabar.data.BarOrder
import com.example.calculadorabar.data.BarRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PendingOrderCard(order: BarOrder, onMarkSatisfied: () -> Unit) {
    // A green "Satisfeito" button; what it does is entirely up to the caller.
    OrderCard(order, Color(0xFF22C55E), "Satisfeito", onMarkSatisfied)
}

@Composable
fun SatisfiedOrderCard(order: BarOrder, onMarkPending: () -> Unit) {
    // An amber button for sending a satisfied order back to pending.
    OrderCard(order, Color(0xFFF59E0B), "Voltar a pendente", onMarkPending)
}

@Composable
private fun OrderCard(order: BarOrder, buttonColor: Color, buttonLabel: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E293B))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the text column the leftover width, so the button keeps its size
            // next to long summaries.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(order.customerName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text(order.terminalId, color = Color(0xFF94A3B8), fontSize = 10.sp)
                }
                Spacer(Modifier.height(2.dp))
                Text(order.itemsSummary, color = Color(0xFFCBD5E1), fontSize = 12.sp)
                // Any method other than "MBWAY" is shown as cash, following the same rule as the
                // history screen.
                val payment = if (order.paymentMethod == "MBWAY") "MBWay" else "Dinheiro"
                Text(
                    "${euros(order.totalPrice)} • $payment • ${order.createdAt}",
                    color = Color(0xFF94A3B8),
                    fontSize = 11.sp
                )
                // The delivery time appears only when satisfiedAt is neither null nor blank, so
                // pending orders show no extra line.
                if (!order.satisfiedAt.isNullOrBlank()) Text("Entregue: ${order.satisfiedAt}", color = Color(0xFF94A3B8), fontSize = 10.sp)
            }
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.height(32.dp),
                shape = RoundedCornerShape(6.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Text(buttonLabel, color = buttonColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Marks the order satisfied and, once the repository confirms, moves it from pending to the satisfied list. */
internal class OrderSatisfyAction(
    private val order: BarOrder,
    private val coroutineScope: CoroutineScope,
    private val repository: BarRepository,
    private val pendingOrders: MutableState<List<BarOrder>>,
    private val satisfiedOrders: MutableState<List<BarOrder>>,
) : () -> Unit {
    /**
     * Returns at once; the repository work runs later in the given scope, and the card is not
     * updated until it finishes.
     */
    override fun invoke() {
        coroutineScope.launch {
            // A false result leaves both lists unchanged, so the order stays pending on screen.
            if (repository.markOrderSatisfied(order.id)) {
                // Pending is trimmed locally by id, while the satisfied list is fetched again from
                // the repository so it reflects the stored state.
                pendingOrders.value = pendingOrders.value.filter { it.id != order.id }
                satisfiedOrders.value = repository.getSatisfiedOrders()
            }
        }
    }
}
