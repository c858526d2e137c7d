package com.example.calculadorabar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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
    // SpaceBetween keeps the button at the right edge while the text column sits on the left.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all the width the button leaves, so long text cannot push
        // the button out of the row.
        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.Default.CheckCircle, null, modifier = Modifier.size(14.dp), tint = Color(4280468830L)
                )
                Spacer(Modifier.width(4.dp))
                Text(order.customerName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                Text(order.terminalId, color = Color(4287033260L), fontSize = 10.sp)
            }
            Spacer(Modifier.height(2.dp))
            Text(order.itemsSummary, color = Color(4291548641L), fontSize = 12.sp)
            // Shown only when satisfiedAt holds non-blank text. Null, empty or whitespace-only
            // values hide the line.
            if (!order.satisfiedAt.isNullOrBlank()) Text("Entregue: ${order.satisfiedAt}", color = Color(4287033260L), fontSize = 10.sp)
        }
        // Keyed on scope, repository and order only, so the same handler is reused across
        // recompositions until one of these changes.
        val onClick2 = remember(coroutineScope, repository, order) { OrderSatisfyAction(order, coroutineScope, repository, pendingOrders, satisfiedOrders) }
        // The label comes from the caller, but the click always runs the satisfy action built
        // above.
        OutlinedButton(
            onClick = onClick2,
            modifier = Modifier.height(30.dp),
            shape = RoundedCornerShape(6.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
            content = buttonContent
        )
    }
}
