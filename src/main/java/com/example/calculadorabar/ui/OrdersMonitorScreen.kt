/*
 * Shows the bar's orders as a Compose screen with two tabs, pending and satisfied, both loaded
 * from a BarRepository. Three paths reload the lists: a loop that polls every 3.5 s, the refresh
 * button, and the two mark actions, which write to the repository first. The shared set
 * satisfiedAnimatingIds hides a pending order while its card plays a 400 ms exit animation. Both
 * refresh paths filter that set out of the new pending list, so a reload during the animation
 * cannot bring the card back. The satisfied tab can also be narrowed by a search text.
 */
package com.example.calculadorabar.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calculadorabar.data.BarOrder
import com.example.calculadorabar.data.BarRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Monitor de "Pendentes / Satisfeitos".
 *
 * Atualiza a lista a cada poucos segundos consultando o repositório
 * em segundo plano.  Quando o utilizador marca um pedido como "Satisfeito"
 * o cartão anima antes de desaparecer da fila de pendentes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersMonitorScreen(
    onBackToCalculator: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember with no keys builds the repository once and reuses it across recompositions; a new
    // one is made only if the screen leaves composition and comes back.
    val repo = remember { BarRepository(context) }
    // This scope belongs to the composition, so coroutines started by the helpers below are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // Each list is replaced by a new List rather than changed in place, so Compose sees a new
    // value and recomposes the tabs, counts and grids.
    var pending by remember { mutableStateOf<List<BarOrder>>(emptyList()) }
    var satisfied by remember { mutableStateOf<List<BarOrder>>(emptyList()) }
    // Holds the ids of orders marked delivered whose cards are still animating out; the poll loop,
    // refreshNow, the grid's AnimatedVisibility and markDelivered all read it.
    var satisfiedAnimatingIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var isRefreshing by remember { mutableStateOf(false) }
    // 0 selects the pending tab and 1 the satisfied tab; the content branch below checks only for
    // 0.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Only the satisfied tab uses this text, and it survives switching tabs because it lives at
    // screen level.
    var search by remember { mutableStateOf("") }

    // Poll loop: refresca a cada 3.5s
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this loop once when the screen enters composition and
        // cancels it when it leaves, which stops the while.
        while (isActive) {
            // Um refresh único por ciclo (sem async duplicado).
            try {
                // Both queries run one after the other inside the same iteration, so each cycle
                // does a single full reload.
                val newPending = repo.getPendingOrders()
                val newSatisfied = repo.getSatisfiedOrders()
                // Os pedidos ainda em animação ficam fora da lista de pendentes.
                pending = newPending.filter { it.id !in satisfiedAnimatingIds }
                satisfied = newSatisfied
            } catch (e: Throwable) {
                // ignorado
            }
            // The wait runs after both success and failure, so a repository that keeps failing is
            // retried every 3.5 s instead of in a tight loop.
            delay(3500)
        }
    }

    // ==================== HELPERS ====================

    fun refreshNow() {
        // This runs apart from the poll loop, so the two can overlap; whichever assigns the lists
        // last decides what is shown.
        scope.launch {
            isRefreshing = true
            // The finally clears the flag even if a repository call throws.
            try {
                val newPending = repo.getPendingOrders()
                val newSatisfied = repo.getSatisfiedOrders()
                // Applies the same filter as the poll loop so a manual refresh cannot make an
                // animating card visible again.
                pending = newPending.filter { it.id !in satisfiedAnimatingIds }
                satisfied = newSatisfied
            } finally {
                isRefreshing = false
            }
        }
    }

    // The id is added to the set at once, before the repository call, so AnimatedVisibility turns
    // false on the next frame and the exit animation starts without waiting for the write.
    fun markDelivered(order: BarOrder) {
        // Animação imediata: adiciona à "fila de animação"
        satisfiedAnimatingIds = satisfiedAnimatingIds + order.id
        scope.launch {
            // The write finishes first, then the 400 ms wait matches the tween(400) exit specs.
            // The card therefore leaves about 400 ms after the write returns, not after the tap.
            repo.markOrderSatisfied(order.id)
            // Dá tempo à animação de saída do cartão
            delay(400)
            // The order has to leave the pending list before its id leaves the set. Example: with
            // "A" in the set, step one drops A from the list and step two removes "A". In the
            // reverse order, A would still be in the list and visible for a moment.
            pending = pending.filter { it.id != order.id }
            satisfiedAnimatingIds = satisfiedAnimatingIds - order.id
            // Reloads the satisfied list so the order now appears in the other tab.
            satisfied = repo.getSatisfiedOrders()
        }
    }

    // This has no animation and no set filter: after the write it reloads both lists straight from
    // the repository.
    fun markPending(orderId: String) {
        scope.launch {
            repo.markOrderPending(orderId)
            pending = repo.getPendingOrders()
            satisfied = repo.getSatisfiedOrders()
        }
    }

    // The back arrow only calls onBackToCalculator, and the refresh icon calls refreshNow.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Monitor de Pedidos",
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackToCalculator) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar à Calculadora")
                    }
                },
                actions = {
                    IconButton(onClick = { refreshNow() }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Atualizar lista")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 8.dp)
        ) {
            // ==================== ABAS ====================
            PrimaryTabRow(selectedTabIndex = selectedTab) {
                // The counts come from the current list sizes. A card being marked delivered stays
                // counted as pending until markDelivered removes it from the list.
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = {
                        Text(
                            "🔴 Pendentes (${pending.size})",
                            fontWeight = FontWeight.Bold,
                            color = if (selectedTab == 0) Color(0xFFEF4444) else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = {
                        Text(
                            "🟢 Satisfeitos (${satisfied.size})",
                            fontWeight = FontWeight.Bold,
                            color = if (selectedTab == 1) Color(0xFF22C55E) else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // ==================== CONTEÚDO ====================
            if (selectedTab == 0) {
                // This empty state also appears when the last pending card has been removed after
                // its animation.
                if (pending.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(54.dp),
                                tint = Color(0xFF22C55E)
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                "Sem pedidos pendentes no bar!",
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                "Novos pedidos registados com o nome do cliente aparecerão aqui.",
                                color = Color.Gray,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                } else {
                    // Adaptive fits as many columns of at least 280 dp as the width allows,
                    // counting the 8 dp gaps. About 600 dp gives 2 columns and 900 dp gives 3.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 280.dp),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying by id ties each card's AnimatedVisibility state to its order as
                        // the list changes; lazy layouts require unique keys, so two orders with
                        // the same id would throw.
                        items(
                            items = pending,
                            key = { it.id }
                        ) { order ->
                            AnimatedVisibility(
                                visible = order.id !in satisfiedAnimatingIds,
                                enter = fadeIn() + slideInVertically(initialOffsetY = { it / 3 }),
                                exit = fadeOut(
                                    animationSpec = tween(400)
                                ) + shrinkVertically(
                                    animationSpec = tween(400),
                                    shrinkTowards = Alignment.Top
                                ) + scaleOut(
                                    animationSpec = tween(400),
                                    targetScale = 0.2f
                                )
                            ) {
                                // The lambda keeps the order it was built for, so a tap marks that
                                // exact order even if the list is reloaded meanwhile.
                                PendingOrderCard(
                                    order = order,
                                    onMarkSatisfied = { markDelivered(order) }
                                )
                            }
                        }
                    }
                }
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 8.dp),
                        placeholder = { Text("Pesquisar por cliente ou item") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        singleLine = true
                    )

                    // This is recomputed only when satisfied or search changes. A blank query,
                    // including spaces only, shows the whole list. Otherwise the match ignores
                    // case on the name or the item summary, so "ana" matches a customer named "Ana
                    // Silva".
                    val filtered = remember(satisfied, search) {
                        if (search.isBlank()) satisfied
                        else satisfied.filter {
                            it.customerName.contains(search, ignoreCase = true) ||
                                    it.itemsSummary.contains(search, ignoreCase = true)
                        }
                    }

                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keys by id like the grid; markPending moves the order back to the
                        // pending tab with no exit animation here.
                        items(filtered, key = { it.id }) { order ->
                            SatisfiedOrderCard(
                                order = order,
                                onMarkPending = { markPending(order.id) }
                            )
                        }
                    }
                }
            }
        }
    }
}
