/*
 * Lays out one order inside a card column, with a weighted text column on the left and an outlined
 * action button on the right. The text shows a green check, the customer name, the terminal id,
 * the item summary and, once set, the delivery time. The caller supplies the button's label
 * through buttonContent. A click runs an OrderSatisfyAction that receives the order, the scope,
 * the repository and both list states.
 */
package com.example.calculadorabar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calculadorabar.data.BarOrder
import com.example.calculadorabar.data.BarRepository
import kotlinx.coroutines.CoroutineScope

/** Card content for an order: customer, terminal, items and delivery time, with an action button on the right. */
@Composable
internal fun ColumnScope.OrderRowContent(
    coroutineScope: CoroutineScope,
    repository: BarRepository,
    order: BarOrder,
    pendingOrders: MutableState<List<BarOrder>>,
    satisfiedOrders: MutableState<List<BarOrder>>,
    buttonContent: @Composable RowScope.() -> Unit,
) {
    // SpaceBetween together with the weighted column keeps the button at the right edge, and
    // CenterVertically lines it up with the middle of the text block.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width left after the button is measured, so
        // long summaries wrap instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFF22C55E)
                )
                Spacer(Modifier.width(4.dp))
                Text(order.customerName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                Text(order.terminalId, color = Color(0xFF86EFAC), fontSize = 10.sp)
            }
            Spacer(Modifier.height(2.dp))
            Text(order.itemsSummary, color = Color(0xFFCBD5E1), fontSize = 12.sp)
            // The delivery line appears only when satisfiedAt is neither null nor whitespace-only,
            // so a missing or blank timestamp adds no row.
            if (!order.satisfiedAt.isNullOrBlank()) Text("Entregue: ${order.satisfiedAt}", color = Color(0xFF86EFAC), fontSize = 10.sp)
        }
        // Keyed on scope, repository and order, the click handler is reused across recompositions
        // and rebuilt only when one of those three changes.
        val satisfyAction = remember(coroutineScope, repository, order) { OrderSatisfyAction(order, coroutineScope, repository, pendingOrders, satisfiedOrders) }
        OutlinedButton(
            onClick = satisfyAction,
            modifier = Modifier.height(30.dp),
            shape = RoundedCornerShape(6.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
            content = buttonContent
        )
    }
}
