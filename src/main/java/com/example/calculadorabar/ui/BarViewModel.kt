/*
 * Holds the bar calculator's screen state as StateFlows and passes each user action to
 * BarRepository. At construction it reads local data, then checks access and pulls the remote
 * shift and shared lists. A 6-second loop repeats those remote pulls quietly for as long as the
 * ViewModel lives. The cart and paid amount live only in memory, while catalogue edits are written
 * through the repository. Sales, suspended accounts, missing items and handover notes are written
 * to the repository and then read back, so the flows match stored state. Shift totals are patched
 * locally after a sale until the next remote sync replaces them.
 */
package com.example.calculadorabar.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.calculadorabar.data.BarHandoverNote
import com.example.calculadorabar.data.BarMissingItem
import com.example.calculadorabar.data.BarRepository
import com.example.calculadorabar.data.Product
import com.example.calculadorabar.data.SaleItem
import com.example.calculadorabar.data.SaleRecord
import com.example.calculadorabar.data.ShiftRecord
import com.example.calculadorabar.data.ShiftReportSummary
import com.example.calculadorabar.data.SuspendedAccount
import com.example.calculadorabar.data.TerminalAccessStatus
import com.example.calculadorabar.util.PdfReportGenerator
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Built on AndroidViewModel so the repository can be created from the Application. Every coroutine
 * here runs in viewModelScope and is cancelled when the ViewModel is cleared.
 */
class BarViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must stay above the flows. Their initializers call repository getters, and Kotlin runs
     * property initializers and init blocks in the order they appear in the text.
     */
    private val repository = BarRepository(application)

    // Dados Reativos
    private val _terminalId = MutableStateFlow(repository.getTerminalId())
    /**
     * The terminal id stamps new sales, suspended accounts, missing items and notes. It is also
     * the filter that picks this terminal's sales out of the remote lists, so changing it changes
     * what salesHistory receives on the next sync.
     */
    val terminalId: StateFlow<String> = _terminalId.asStateFlow()

    private val _operatorName = MutableStateFlow(repository.getOperatorName())
    val operatorName: StateFlow<String> = _operatorName.asStateFlow()

    private val _licenseKey = MutableStateFlow(repository.getLicenseKey())
    /**
     * updateTerminalSettings stores this value trimmed and uppercased, and a blank key is replaced
     * by a fixed default string.
     */
    val licenseKey: StateFlow<String> = _licenseKey.asStateFlow()

    private val _deviceId = MutableStateFlow(repository.getDeviceId())
    val deviceId: StateFlow<String> = _deviceId.asStateFlow()

    private val _terminalAccess = MutableStateFlow(TerminalAccessStatus())
    /**
     * Holds a default TerminalAccessStatus until the first successful heartbeat replaces it. The
     * PDF methods read the church name and website from whatever value is current.
     */
    val terminalAccess: StateFlow<TerminalAccessStatus> = _terminalAccess.asStateFlow()

    private val _products = MutableStateFlow<List<Product>>(emptyList())
    val products: StateFlow<List<Product>> = _products.asStateFlow()

    private val _selectedCategory = MutableStateFlow<String>("Todos")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    // Carrinho de Compras (Map<ProdutoID, Quantidade>)
    private val _cart = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * Maps product id to quantity. The increment and decrement methods never leave an entry at
     * zero or below. Ids whose product has left the catalogue are skipped when totals and sale
     * items are built.
     */
    val cart: StateFlow<Map<String, Int>> = _cart.asStateFlow()

    // Valor pago pelo cliente (em EUR, string input)
    private val _paidAmountText = MutableStateFlow("")
    /**
     * Keeps the text exactly as typed, comma included. Conversion to a number happens only in
     * getPaidAmountDouble.
     */
    val paidAmountText: StateFlow<String> = _paidAmountText.asStateFlow()

    // Histórico de Vendas (can sync from remote)
    private val _salesHistory = MutableStateFlow<List<SaleRecord>>(emptyList())
    /**
     * Starts from local storage. A remote sync replaces it with this terminal's remote sales, but
     * only when that filtered list is not empty.
     */
    val salesHistory: StateFlow<List<SaleRecord>> = _salesHistory.asStateFlow()

    // Turno Atual (sincronizado Remotamente)
    private val _currentShift = MutableStateFlow<ShiftRecord?>(null)
    val currentShift: StateFlow<ShiftRecord?> = _currentShift.asStateFlow()

    private val _closedShifts = MutableStateFlow<List<ShiftRecord>>(emptyList())
    val closedShifts: StateFlow<List<ShiftRecord>> = _closedShifts.asStateFlow()

    // Todas as vendas do turno de TODOS os terminais (visão Geral)
    private val _globalShiftSales = MutableStateFlow<List<SaleRecord>>(emptyList())
    /**
     * Holds every terminal's sales for the active shift. When no shift is open, it holds all
     * remote sales instead. The fallback PDF summary is computed from this list.
     */
    val globalShiftSales: StateFlow<List<SaleRecord>> = _globalShiftSales.asStateFlow()

    // Resumo remoto do Turno Atual (para a visão Geral e PDF)
    private val _shiftReportSummary = MutableStateFlow<ShiftReportSummary?>(null)
    /**
     * Set to null whenever no remote shift is active. generateShiftPdf then rebuilds a summary
     * from the local flows.
     */
    val shiftReportSummary: StateFlow<ShiftReportSummary?> = _shiftReportSummary.asStateFlow()

    // Contas Suspensas / Pendentes
    private val _suspendedAccounts = MutableStateFlow<List<SuspendedAccount>>(emptyList())
    val suspendedAccounts: StateFlow<List<SuspendedAccount>> = _suspendedAccounts.asStateFlow()

    // Quadro de Faltas
    private val _missingItems = MutableStateFlow<List<BarMissingItem>>(emptyList())
    val missingItems: StateFlow<List<BarMissingItem>> = _missingItems.asStateFlow()

    // Passagens de Turno & Bloco de Notas entre Terminais
    private val _handoverNotes = MutableStateFlow<List<BarHandoverNote>>(emptyList())
    val handoverNotes: StateFlow<List<BarHandoverNote>> = _handoverNotes.asStateFlow()

    // Mensagem de sucesso pós-venda
    private val _lastSaleSuccessMessage = MutableStateFlow<String?>(null)
    /**
     * A single notice slot shared by sales, shift, account, missing-item and note actions. Each
     * new message overwrites the previous one until dismissSuccessMessage clears it.
     */
    val lastSaleSuccessMessage: StateFlow<String?> = _lastSaleSuccessMessage.asStateFlow()

    // Controle de loader
    private val _isRefreshingShift = MutableStateFlow(false)
    /**
     * Only refreshCurrentShift toggles this flag. The silent sync path never touches it.
     */
    val isRefreshingShift: StateFlow<Boolean> = _isRefreshingShift.asStateFlow()

    /**
     * Placed after every property, so all flows exist before loading starts writing to them.
     */
    init {
        loadData()
        startShiftAutoSync()
    }

    /**
     * Fills the flows from local storage first, so the screen has content before any remote call.
     * Then it starts the remote checks.
     */
    private fun loadData() {
        // The three remote calls at the end each launch their own coroutine. This block does not
        // wait for them, and they run concurrently.
        viewModelScope.launch {
            _products.value = repository.getProducts()
            _salesHistory.value = repository.getSalesHistory()
            _currentShift.value = repository.getCurrentShift()
            _closedShifts.value = repository.getClosedShifts()
            _suspendedAccounts.value = repository.getSuspendedAccounts()
            _missingItems.value = repository.getMissingItems()
            _handoverNotes.value = repository.getHandoverNotes()

            // Disparar o sinal de presença e pedir a licença ao servidor no arranque
            checkAccessHeartbeat()

            // Puxar da nuvem o estado do turno ativo
            refreshCurrentShift()
            
            // Carregar os dados remotos de contas em espera, faltas e notas ao abrir
            refreshAllRemoteData()
        }
    }

    // Sincroniza automaticamente, a cada 6 segundos e em silêncio, a licença, o turno e os dados partilhados
    private fun startShiftAutoSync() {
        // The delay comes first, so the first automatic sync happens about 6 s after construction;
        // loadData covers the startup sync. checkAccessHeartbeat launches separately and is not
        // awaited. The two silent refreshes suspend in sequence, so each cycle lasts 6 s plus
        // their duration. The isActive check ends the loop when the scope is cancelled.
        viewModelScope.launch {
            while (isActive) {
                delay(6000)
                
                // Sincronizar estado de licença / heartbeat
                checkAccessHeartbeat()
                
                // Sincronizar turno background
                refreshCurrentShiftSilently()
                
                // Sincronizar também os dados partilhados de Contas em Espera, Quadro de Faltas e Notas
                refreshAllRemoteDataSilently()
            }
        }
    }

    // Verifica o estado da licença operacional na corrente
    fun checkAccessHeartbeat() {
        // Runs as a separate coroutine, so callers continue before the status arrives.
        viewModelScope.launch {
            // On failure the previous access status is kept, and nothing is shown to the user.
            runCatching {
                repository.heartbeatAndCheckAccess("CALCULADORA")
            }.onSuccess { status ->
                _terminalAccess.value = status
            }
        }
    }

    // Actualiza o Nome do Terminal, Operador e Licença Tenant
    fun updateTerminalSettings(newTerminalName: String, newOperatorName: String, newLicenseKey: String) {
        // A blank terminal name falls back to "Terminal 1". The operator name may stay empty. The
        // license key is trimmed and uppercased with the device locale, so " abc-12 " becomes
        // "ABC-12".
        val cleanTerminal = newTerminalName.trim().ifBlank { "Terminal 1" }
        val cleanOperator = newOperatorName.trim()
        val cleanLicense = newLicenseKey.trim().uppercase(Locale.getDefault()).ifBlank { "LICENSE-KEY-PLACEHOLDER" }
        
        // Values are persisted before the flows are updated, so any refresh started next reads the
        // new settings.
        repository.setTerminalId(cleanTerminal)
        repository.setOperatorName(cleanOperator)
        repository.setLicenseKey(cleanLicense)
        
        _terminalId.value = cleanTerminal
        _operatorName.value = cleanOperator
        _licenseKey.value = cleanLicense
        
        // Disparar checagem de heartbeat imediatamente para validar a nuvem com as novas chaves
        viewModelScope.launch {
            // Each of these three calls launches its own coroutine. They run in parallel, and the
            // order in which they finish is not fixed.
            checkAccessHeartbeat()
            refreshCurrentShift()
            refreshAllRemoteData()
        }
    }

    // Altera apenas o nome do terminal
    fun setTerminalId(id: String) {
        // Same normalisation as updateTerminalSettings, but it triggers no remote refresh. The new
        // id takes effect at the next sync or action.
        val clean = id.trim().ifBlank { "Terminal 1" }
        repository.setTerminalId(clean)
        _terminalId.value = clean
    }

    // Gatilho explícito chamado pela UI para recarregar contas de espera, faltas e notas remotas
    fun refreshAllRemoteData() {
        viewModelScope.launch {
            // The assignments run in order. If one call throws, the later flows are skipped while
            // the earlier ones keep their new values, and the error is swallowed.
            runCatching {
                _suspendedAccounts.value = repository.refreshSuspendedAccountsFromRemote()
                
                _missingItems.value = repository.refreshMissingItemsFromRemote()
                
                _handoverNotes.value = repository.refreshHandoverNotesFromRemote()
                
                // The product list is read again from the repository after the remote pulls.
                _products.value = repository.getProducts()
            }
        }
    }

    // Recarrega contas em espera, faltas e notas silenciosamente (sem spinner)
    private suspend fun refreshAllRemoteDataSilently() {
        // Called inline from the sync loop. runCatching stops a failing pull from ending the loop.
        // Unlike refreshAllRemoteData, it does not reload products.
        runCatching {
            _suspendedAccounts.value = repository.refreshSuspendedAccountsFromRemote()
            
            _missingItems.value = repository.refreshMissingItemsFromRemote()
            
            _handoverNotes.value = repository.refreshHandoverNotesFromRemote()
        }
    }

    // Sincroniza o turno ativo remoto, as suas vendas e os turnos fechados
    fun refreshCurrentShift() {
        viewModelScope.launch {
            // The finally block clears the flag even when a repository call throws, so the spinner
            // cannot stay on.
            _isRefreshingShift.value = true
            try {
                val remoteShift = repository.refreshCurrentShiftFromRemote()
                // A null result means there is no active shift remotely. The branch below switches
                // to all remote sales.
                _currentShift.value = remoteShift
                
                if (remoteShift == null) {
                    // Sem turno ativo: sem sumário, trazer todas as vendas remotas
                    _shiftReportSummary.value = null
                    val globalSales = repository.fetchAllRemoteSales()
                    _globalShiftSales.value = globalSales
                    
                    // Se a nuvem devolveu vendas deste terminal, substituímos o histórico local;
                    // caso contrário mantém-se o histórico local.
                    val termSales = globalSales.filter { it.terminalId == _terminalId.value }
                    // Remote sales replace local history only when this terminal has some. For
                    // example, 3 remote sales with 2 from "Terminal 1" leave that terminal with
                    // those 2. An empty remote list never wipes local sales.
                    if (termSales.isNotEmpty()) {
                        _salesHistory.value = termSales
                    }
                } else {
                    // Turno ativo: Trazer sumário oficial e as vendas
                    _shiftReportSummary.value = repository.fetchShiftReportSummary(remoteShift.id)
                    
                    // The full cross-terminal list for the shift feeds the general view and the
                    // PDF before being filtered for this terminal.
                    val globalSales = repository.fetchShiftSalesFromRemote(remoteShift.id)
                    _globalShiftSales.value = globalSales
                    
                    // O histórico deste balcão fica só com as vendas deste terminal
                    val termSales = globalSales.filter { it.terminalId == _terminalId.value }
                    // Same rule as the no-shift branch: history is replaced only by a non-empty
                    // list of this terminal's sales.
                    if (termSales.isNotEmpty()) {
                        _salesHistory.value = termSales
                    }
                }
                
                // Refresh turnos fechados
                _closedShifts.value = repository.refreshClosedShiftsFromRemote()
            } finally {
                // Runs after closed shifts are refreshed, or as soon as any step above throws.
                _isRefreshingShift.value = false
            }
        }
    }

    // Mesma função, mas no modo silente para as sincronizações automáticas
    private suspend fun refreshCurrentShiftSilently() {
        // Failures are swallowed so the loop keeps going. When no shift is active, only the
        // summary is cleared. globalShiftSales and salesHistory keep their last values, unlike
        // refreshCurrentShift.
        runCatching {
            val remoteShift = repository.refreshCurrentShiftFromRemote()
            _currentShift.value = remoteShift
            
            if (remoteShift == null) {
                _shiftReportSummary.value = null
            } else {
                _shiftReportSummary.value = repository.fetchShiftReportSummary(remoteShift.id)
                
                val globalSales = repository.fetchShiftSalesFromRemote(remoteShift.id)
                _globalShiftSales.value = globalSales
                
                // Sincroniza silenciosamente o histórico deste balcão com as vendas deste terminal na nuvem
                val termSales = globalSales.filter { it.terminalId == _terminalId.value }
                if (termSales.isNotEmpty()) {
                    _salesHistory.value = termSales
                }
            }
            
            _closedShifts.value = repository.refreshClosedShiftsFromRemote()
        }
    }

    fun setSelectedCategory(category: String) {
        _selectedCategory.value = category
    }

    fun getCategories(): List<String> {
        val categories = _products.value.map { it.category }.distinct().filter { it.isNotBlank() }.toMutableList()
        categories.add(0, "Todos")
        return categories
    }

    // Abre o turno de caixa Remotamente
    fun openShift(initialFloat: Double, cashStaff: String = "", ordersStaff: String = "") {
        viewModelScope.launch {
            // Shows the shift returned by the open call right away. The refresh that follows
            // overwrites it with remote state and loads the summary and sales.
            _currentShift.value = repository.openShiftRemote(initialFloat, _terminalId.value, cashStaff, ordersStaff)
            refreshCurrentShift()
        }
    }

    // Atualiza de forma persistente o Fundo de Caixa Inicial do turno ativo
    fun updateShiftInitialFloat(newFloat: Double) {
        viewModelScope.launch {
            // The refresh runs after the update, so the new float is read back from the
            // repository. The message formats the amount with two decimals and a dot, so 50.0
            // shows as "50.00€".
            repository.updateShiftInitialFloat(newFloat)
            refreshCurrentShift()
            _lastSaleSuccessMessage.value = "Fundo de Caixa Inicial atualizado para ${String.format(Locale.US, "%.2f", newFloat)}€"
        }
    }

    // Fecha o turno Geral remotamente e recarrega as vendas
    fun closeShift() {
        // Does nothing when no shift is loaded. The shift is captured before launching, so its id
        // is fixed even if the flow changes meanwhile.
        val shift = _currentShift.value ?: return
        viewModelScope.launch {
            repository.closeShiftRemote(shift.id)
            _currentShift.value = null
            // Closed shifts are read back from local storage here rather than from the remote
            // refresh.
            _closedShifts.value = repository.getClosedShifts()
            _shiftReportSummary.value = null
            
            // Matches the no-shift branch of refreshCurrentShift, except that salesHistory is left
            // unchanged.
            _globalShiftSales.value = repository.fetchAllRemoteSales()
            
            _lastSaleSuccessMessage.value = "Turno Geral fechado e pedidos resolvidos arquivados!"
        }
    }

    // Fecho Individual do Terminal Focado
    fun closeTerminalShift() {
        viewModelScope.launch {
            val term = _terminalId.value
            // Closes only this terminal's part, identified by the current terminal id. The general
            // shift stays open.
            repository.closeTerminalShift(term)
            
            // Limpar o ecrã local deste terminal
            _salesHistory.value = emptyList()
            _lastSaleSuccessMessage.value = "Turno do $term fechado! Pedidos entregues foram arquivados."
            
            // Sincronizar totais com a visão Geral de forma limpa
            refreshCurrentShift()
        }
    }

    // Arquivar as vendas satisfeitas
    fun archiveSatisfiedOrders() {
        viewModelScope.launch {
            repository.archiveSatisfiedOrders()
            _lastSaleSuccessMessage.value = "Pedidos satisfeitos arquivados com sucesso!"
        }
    }

    // Adiciona um produto ao carrinho
    fun incrementProduct(productId: String) {
        // Edits a copy and then assigns it. Mutating the existing map in place would leave the
        // StateFlow value equal to itself, so no update would be emitted.
        val currentCart = _cart.value.toMutableMap()
        currentCart[productId] = (currentCart[productId] ?: 0) + 1
        _cart.value = currentCart
    }

    // Tira um produto do carrinho
    fun decrementProduct(productId: String) {
        val currentCart = _cart.value.toMutableMap()
        val qty = currentCart[productId] ?: 0
        // A quantity of 1, or an id not in the cart, removes the key. Quantities therefore never
        // reach 0 or below.
        if (qty > 1) {
            currentCart[productId] = qty - 1
        } else {
            currentCart.remove(productId)
        }
        _cart.value = currentCart
    }

    // Limpa o carrinho
    fun clearCart() {
        _cart.value = emptyMap()
        // The paid amount is reset as well, so each new cart starts with no payment entered.
        _paidAmountText.value = ""
    }

    fun setPaidAmount(text: String) {
        val clean = text.replace(',', '.')
        // The check runs on a copy with the comma turned into a dot, but the original text is what
        // gets stored. It accepts digits with at most one separator and two decimals. "12,5" is
        // accepted. "12,555" and "1.2.3" are rejected, and the previous value stays. An empty
        // string clears the field.
        if (clean.isEmpty() || clean.matches(Regex("^\\d*\\.?\\d{0,2}$"))) {
            _paidAmountText.value = text
        }
    }

    // Preencher rapidamente o valor pago com botões
    fun quickSetPaid(amount: Double) {
        // Formats with a dot and then swaps it for a comma, so 20.0 becomes "20,00". That text
        // also passes setPaidAmount's rule.
        _paidAmountText.value = String.format(Locale.US, "%.2f", amount).replace('.', ',')
    }

    // Calcula o total da conta
    fun calculateTotal(): Double {
        // Builds a lookup by product id. Cart entries with no matching product add nothing to the
        // total.
        val allProducts = _products.value.associateBy { it.id }
        var total = 0.0
        _cart.value.forEach { (productId, qty) ->
            val p = allProducts[productId]
            if (p != null) {
                // For example, 2 × 1.20 plus 1 × 0.80 gives 3.20, computed in Double arithmetic.
                total += p.price * qty
            }
        }
        return total
    }

    // Calcula o valor pago em Double cru
    fun getPaidAmountDouble(): Double {
        val clean = _paidAmountText.value.replace(',', '.')
        // Empty or unparseable text, such as a lone ".", counts as 0.0.
        return clean.toDoubleOrNull() ?: 0.0
    }

    // Calcula o troco a devolver
    fun calculateChange(): Double {
        val paid = getPaidAmountDouble()
        val total = calculateTotal()
        // Change is never negative. Paying 5.00 on a 3.20 total gives 1.80, and underpaying gives
        // 0.0.
        return if (paid >= total) paid - total else 0.0
    }

    // Efetua a venda, guarda no histórico e atualiza o turno ativo
    fun completeSale(customerName: String, paymentMethod: String = "DINHEIRO"): Boolean {
        val total = calculateTotal()
        // An empty cart, or one holding only products no longer in the catalogue, returns false
        // before anything is saved.
        if (total <= 0.0) return false

        // No entered amount counts as exact payment. With a blank field and a 3.20 total, the sale
        // records paid 3.20 and change 0.
        val paid = getPaidAmountDouble().let { if (it <= 0.0) total else it }
        val change = if (paid >= total) paid - total else 0.0
        // This may be null. The sale is then saved without a shift id, and no shift totals are
        // patched.
        val shift = _currentShift.value
        val allProducts = _products.value.associateBy { it.id }

        // Drops items whose product has disappeared, so the items agree with the total computed
        // above.
        val saleItems = _cart.value.mapNotNull { (productId, qty) ->
            val p = allProducts[productId]
            if (p != null) {
                SaleItem(
                    productId = p.id,
                    productName = p.name,
                    quantity = qty,
                    unitPrice = p.price,
                    totalPrice = p.price * qty
                )
            } else null
        }

        // A blank customer name becomes "Balcão". Any payment method other than MBWAY, in any
        // letter case, is recorded as DINHEIRO.
        val cleanCustomerName = customerName.trim().ifBlank { "Balcão" }
        val cleanPaymentMethod = if (paymentMethod.equals("MBWAY", ignoreCase = true)) "MBWAY" else "DINHEIRO"

        val newSale = SaleRecord(
            id = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis(),
            shiftId = shift?.id,
            terminalId = _terminalId.value,
            customerName = cleanCustomerName,
            paymentMethod = cleanPaymentMethod,
            items = saleItems,
            total = total,
            paid = paid,
            change = change
        )

        // 1. Guarda local
        repository.addSaleRecord(newSale)
        // History is read back from the repository, not appended in memory, so it matches what was
        // stored.
        _salesHistory.value = repository.getSalesHistory()

        // 2. Atualiza localmente os totais do turno ativo
        if (shift != null) {
            // Updates the totals on screen right away. The silent sync launched below replaces
            // them with the remote shift.
            _currentShift.value = shift.copy(
                totalSales = shift.totalSales + total,
                salesCount = shift.salesCount + 1
            )
        }
        
        // 3. Atualiza dados visuais do carrinho
        clearCart()

        // 4. Notificação dinâmica com emoji do método
        val paymentLabel = if (cleanPaymentMethod == "MBWAY") "📱 MBWay" else "💵 Dinheiro"
        // Amounts use two decimals with a dot, for example "Total: 3.20€ | Troco: 1.80€".
        _lastSaleSuccessMessage.value = "Conta Fechada ($cleanCustomerName • $paymentLabel)! Total: ${String.format(Locale.US, "%.2f", total)}€ | Troco: ${String.format(Locale.US, "%.2f", change)}€"
        
        // Sincronização do turno em background
        viewModelScope.launch {
            // The sync runs after this method has returned. The true result does not depend on it
            // succeeding.
            refreshCurrentShiftSilently()
        }
        
        // Reaching this point means the sale was stored and the cart was cleared.
        return true
    }

    fun dismissSuccessMessage() {
        _lastSaleSuccessMessage.value = null
    }

    // CRUD Produtos
    fun addProduct(name: String, price: Double, category: String = "Geral") {
        // Blank names and negative prices are ignored without any message. A price of 0 is
        // allowed, and a blank category becomes "Geral".
        if (name.isNotBlank() && price >= 0.0) {
            val current = _products.value.toMutableList()
            current.add(
                Product(
                    id = UUID.randomUUID().toString(),
                    name = name.trim(),
                    price = price,
                    category = if (category.isBlank()) "Geral" else category.trim()
                )
            )
            _products.value = current
            // The whole list is saved after the flow has been updated.
            repository.saveProducts(current)
        }
    }

    fun updateProduct(id: String, name: String, price: Double, category: String = "Geral") {
        if (name.isNotBlank() && price >= 0.0) {
            // An unknown id leaves the list unchanged, and the unchanged list is still saved.
            val current = _products.value.map {
                if (it.id == id) {
                    it.copy(
                        name = name.trim(), 
                        price = price, 
                        category = if (category.isBlank()) "Geral" else category.trim()
                    )
                } else it
            }
            _products.value = current
            repository.saveProducts(current)
        }
    }

    fun deleteProduct(id: String) {
        val current = _products.value.filter { it.id != id }
        _products.value = current
        repository.saveProducts(current)
        // Also removes the product from the cart, so a deleted product cannot stay in a pending
        // sale.
        _cart.value = _cart.value - id // Limpa do carrinho se estiver lá
    }

    fun resetToDefaults() {
        // The flow takes whatever list the repository returns after the reset. The cart is cleared
        // because its ids may no longer match any product.
        _products.value = repository.resetProducts()
        clearCart()
    }

    fun clearHistory() {
        // Only local history is cleared. A later sync can fill it again with this terminal's
        // remote sales.
        repository.clearSalesHistory()
        _salesHistory.value = emptyList()
    }

    // --- FUNCIONALIDADES DE TRANSFERÊNCIA DE CONTAS (SUSPENSÃO) ---

    fun suspendCurrentCart(customerName: String, note: String = ""): Boolean {
        val total = calculateTotal()
        // Same guard and item building as completeSale. Nothing is stored when the total is zero.
        if (total <= 0.0) return false

        val allProducts = _products.value.associateBy { it.id }
        val saleItems = _cart.value.mapNotNull { (productId, qty) ->
            val p = allProducts[productId]
            if (p != null) {
                SaleItem(
                    productId = p.id,
                    productName = p.name,
                    quantity = qty,
                    unitPrice = p.price,
                    totalPrice = p.price * qty
                )
            } else null
        }

        // The blank-name fallback here is "Cliente", not the "Balcão" that completeSale uses.
        val cleanCustomerName = customerName.trim().ifBlank { "Cliente" }
        val newSuspended = SuspendedAccount(
            id = UUID.randomUUID().toString(),
            customerName = cleanCustomerName,
            timestamp = System.currentTimeMillis(),
            terminalId = _terminalId.value,
            items = saleItems,
            total = total,
            note = note.trim()
        )

        // The account is saved and the list read back before the cart is cleared, so the items are
        // kept before the cart empties.
        repository.saveSuspendedAccount(newSuspended)
        _suspendedAccounts.value = repository.getSuspendedAccounts()
        clearCart()
        
        _lastSaleSuccessMessage.value = "Conta Suspensa para '$cleanCustomerName' (${String.format(Locale.US, "%.2f", total)}€)"
        return true
    }

    // Retoma uma conta às mãos do operador, colocando de novo no carrinho ativo
    fun resumeSuspendedAccount(account: SuspendedAccount) {
        // Quantities are summed per product id, so repeated items for one product merge into one
        // cart entry.
        val cartMap = mutableMapOf<String, Int>()
        account.items.forEach { item ->
            cartMap[item.productId] = (cartMap[item.productId] ?: 0) + item.quantity
        }
        
        // Replaces the current cart entirely, so anything already in it is discarded.
        _cart.value = cartMap
        _paidAmountText.value = ""
        
        // Remover das contas suspensas
        repository.deleteSuspendedAccount(account.id)
        _suspendedAccounts.value = repository.getSuspendedAccounts()
        
        _lastSaleSuccessMessage.value = "Conta de '${account.customerName}' carregada no carrinho."
    }

    // Permite liquidar uma conta de uma pessoa diretamente da lista com o método de pagamento final
    fun settleSuspendedAccountDirect(account: SuspendedAccount, paymentMethod: String): Boolean {
        // Pays the stored total exactly, with change 0, and leaves the cart untouched. Unlike
        // completeSale, shift totals are not patched locally; they change only when the silent
        // sync returns.
        val shift = _currentShift.value
        val cleanPaymentMethod = if (paymentMethod.equals("MBWAY", ignoreCase = true)) "MBWAY" else "DINHEIRO"
        
        val newSale = SaleRecord(
            id = UUID.randomUUID().toString(),
            timestamp = System.currentTimeMillis(),
            shiftId = shift?.id,
            terminalId = _terminalId.value,
            customerName = account.customerName,
            paymentMethod = cleanPaymentMethod,
            items = account.items,
            total = account.total,
            paid = account.total,
            change = 0.0
        )
        
        // Guardar como venda final
        repository.addSaleRecord(newSale)
        // History is read back after the sale is stored. The account is deleted only after that.
        _salesHistory.value = repository.getSalesHistory()
        
        // Remover da fila de contas em espera
        repository.deleteSuspendedAccount(account.id)
        _suspendedAccounts.value = repository.getSuspendedAccounts()
        
        val paymentLabel = if (cleanPaymentMethod == "MBWAY") "📱 MBWay" else "💵 Dinheiro"
        _lastSaleSuccessMessage.value = "Conta Liquidada (${account.customerName} • $paymentLabel): ${String.format(Locale.US, "%.2f", account.total)}€"
        
        viewModelScope.launch {
            refreshCurrentShiftSilently()
        }
        // Every path that reaches this line returns true.
        return true
    }

    fun cancelSuspendedAccount(id: String) {
        // Deletes without creating a sale, and the list is read back from the repository.
        repository.deleteSuspendedAccount(id)
        _suspendedAccounts.value = repository.getSuspendedAccounts()
    }

    // --- FUNCIONALIDADES DE QUADRO DE FALTAS (MISSING ITEMS) ---

    fun addMissingItem(itemName: String, notes: String = "") {
        // Blank names are ignored. The reporter recorded is the current terminal id.
        if (itemName.isBlank()) return
        val newItem = BarMissingItem(
            id = UUID.randomUUID().toString(),
            itemName = itemName.trim(),
            quantityOrNotes = notes.trim(),
            reportedBy = _terminalId.value,
            timestamp = System.currentTimeMillis(),
            isResolved = false
        )
        repository.saveMissingItem(newItem)
        _missingItems.value = repository.getMissingItems()
        _lastSaleSuccessMessage.value = "Falta registada: ${newItem.itemName}"
    }

    fun resolveMissingItem(id: String) {
        // Looks the id up in the in-memory list, so an id not yet loaded is ignored. The item is
        // saved again under the same id, marked resolved and tagged with this terminal.
        val current = _missingItems.value.find { it.id == id } ?: return
        val updated = current.copy(
            isResolved = true,
            resolvedBy = _terminalId.value
        )
        repository.saveMissingItem(updated)
        _missingItems.value = repository.getMissingItems()
    }

    fun deleteMissingItem(id: String) {
        // The list shown afterwards is read back from the repository.
        repository.deleteMissingItem(id)
        _missingItems.value = repository.getMissingItems()
    }

    // --- FUNCIONALIDADES DE PASSAGEM DE TURNOS (HANDOVER NOTES) ---

    fun addHandoverNote(message: String, drawerCash: Double? = null) {
        // Blank messages are ignored. The drawer cash amount is optional and stays null when not
        // given.
        if (message.isBlank()) return
        val note = BarHandoverNote(
            id = UUID.randomUUID().toString(),
            author = _terminalId.value,
            message = message.trim(),
            drawerCashAmount = drawerCash,
            timestamp = System.currentTimeMillis()
        )
        repository.saveHandoverNote(note)
        _handoverNotes.value = repository.getHandoverNotes()
        _lastSaleSuccessMessage.value = "Nota para o próximo domingo registada!"
    }

    // --- FUNCIONALIDADES DE STOCK / CATÁLOGO ---

    fun toggleProductStock(productId: String, isOutOfStock: Boolean) {
        repository.toggleProductOutOfStock(productId, isOutOfStock)
        // The catalogue is read back so the stock flag shown comes from storage.
        _products.value = repository.getProducts()
    }

    // --- FUNCIONALIDADES DE RESET / PURGE DE DADOS ---

    fun resetAllSystemData(onComplete: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // Local flows are cleared whatever result the repository returns, and the callback
            // receives that result. The catalogue and terminal settings are not touched.
            val success = repository.resetAllDataLocalAndRemote()
            
            // Zerar estados locais na UI imediatamente
            _salesHistory.value = emptyList()
            _globalShiftSales.value = emptyList()
            _currentShift.value = null
            _closedShifts.value = emptyList()
            _shiftReportSummary.value = null
            _suspendedAccounts.value = emptyList()
            _missingItems.value = emptyList()
            _handoverNotes.value = emptyList()
            clearCart()
            
            // Called from viewModelScope, which runs on the main dispatcher, so the callback can
            // update UI.
            onComplete(success)
        }
    }

    // Exportar o Relatório do Dia em PDF
    fun generateShiftPdf(
        context: Context,
        countedCash: Double? = null,
        drawerDifference: Double? = null,
        notes: String = ""
    ): File? {
        // Without a remote summary, one is rebuilt from globalShiftSales: cash means every sale
        // not marked MBWAY, and the drawer holds float plus cash. With a float of 50, a 10
        // DINHEIRO sale and a 5 MBWAY sale, this gives total 15, count 2, cash 10, MBWAY 5 and
        // drawer 60. With no shift, the id is a fresh random UUID.
        val summary = _shiftReportSummary.value ?: ShiftReportSummary(
            shiftId = _currentShift.value?.id ?: UUID.randomUUID().toString(),
            shiftDate = _currentShift.value?.shiftDate ?: "",
            openedAt = "",
            totalSales = _globalShiftSales.value.sumOf { it.total },
            salesCount = _globalShiftSales.value.size,
            initialFloat = _currentShift.value?.initialFloat ?: 0.0,
            totalDinheiro = _globalShiftSales.value.filter { it.paymentMethod != "MBWAY" }.sumOf { it.total },
            totalMbway = _globalShiftSales.value.filter { it.paymentMethod == "MBWAY" }.sumOf { it.total },
            totalInDrawer = (_currentShift.value?.initialFloat ?: 0.0) + _globalShiftSales.value.filter { it.paymentMethod != "MBWAY" }.sumOf { it.total },
            openedByTerminal = _terminalId.value,
            isOpen = _currentShift.value?.isOpen ?: true,
            cashStaff = _currentShift.value?.cashStaff ?: "",
            ordersStaff = _currentShift.value?.ordersStaff ?: ""
        )
        val terminalStatus = _terminalAccess.value
        // A blank church name or website from the access status is replaced by fixed fallback
        // values.
        val churchDisplayName = terminalStatus.churchName.ifBlank { "Associação Exemplo" }
        val churchDisplayWebsite = terminalStatus.website.ifBlank { "https://www.association.example" }
        // Runs on the caller's thread. The result is null when the generator produces no file.
        return PdfReportGenerator.generateShiftPdf(
            context = context,
            summary = summary,
            sales = _globalShiftSales.value,
            countedCash = countedCash,
            drawerDifference = drawerDifference,
            notes = notes,
            churchName = churchDisplayName,
            churchWebsite = churchDisplayWebsite
        )
    }

    // Partilhar via Intents de Android
    fun shareShiftPdf(
        context: Context,
        countedCash: Double? = null,
        drawerDifference: Double? = null,
        notes: String = ""
    ) {
        // Shares only when generation returned a file. A null result produces no share and no
        // message.
        val file = generateShiftPdf(context, countedCash, drawerDifference, notes)
        if (file != null) {
            PdfReportGenerator.sharePdf(context, file)
        }
    }

    // Abrir PDF nativamente
    fun openShiftPdf(
        context: Context,
        countedCash: Double? = null,
        drawerDifference: Double? = null,
        notes: String = ""
    ) {
        // Same flow as shareShiftPdf, except that the file is opened instead of shared.
        val file = generateShiftPdf(context, countedCash, drawerDifference, notes)
        if (file != null) {
            PdfReportGenerator.openPdf(context, file)
        }
    }

    // Partilhar o PDF de um Turno Histórico fechado (obtido remotamente)
    fun shareHistoricalShiftPdf(context: Context, shift: ShiftRecord) {
        viewModelScope.launch {
            // 1. Buscar o sumário histórico remoto
            val remoteSummary = repository.fetchShiftReportSummary(shift.id)
            // Without a remote summary, every sale of the shift counts as cash and MBWAY is 0. A
            // shift with 120 in sales and a 50 float gives a drawer total of 170.
            val summary = remoteSummary ?: ShiftReportSummary(
                shiftId = shift.id,
                shiftDate = shift.shiftDate,
                openedAt = "",
                totalSales = shift.totalSales,
                salesCount = shift.salesCount,
                initialFloat = shift.initialFloat,
                totalDinheiro = shift.totalSales,
                totalMbway = 0.0,
                totalInDrawer = shift.totalSales + shift.initialFloat,
                openedByTerminal = shift.openedByTerminal,
                isOpen = false,
                cashStaff = shift.cashStaff,
                ordersStaff = shift.ordersStaff
            )
            
            // 2. Extrair todos os pedidos detalhados desse turno
            val shiftSales = repository.fetchShiftSalesFromRemote(shift.id)
            
            // Reads the access status at render time, after the remote fetches have finished.
            val terminalStatus = _terminalAccess.value
            val churchDisplayName = terminalStatus.churchName.ifBlank { "Associação Exemplo" }
            val churchDisplayWebsite = terminalStatus.website.ifBlank { "https://www.association.example" }
            
            // 3. Renderizar o PDF com o documento oficial
            val file = PdfReportGenerator.generateShiftPdf(
                context = context,
                summary = summary,
                sales = shiftSales,
                countedCash = null,
                drawerDifference = null,
                notes = "Relatório Histórico de Fecho de Caixa",
                churchName = churchDisplayName,
                churchWebsite = churchDisplayWebsite
            )
            
            // 4. Partilhar o ficheiro gerado
            if (file != null) {
                // Sharing happens only when the generator returned a file.
                PdfReportGenerator.sharePdf(context, file)
            }
        }
    }
}
