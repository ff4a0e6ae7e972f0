package xyz.raldavex.wallet

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.raldavex.wallet.ble.BleCentral
import xyz.raldavex.wallet.ble.BleIdentity
import xyz.raldavex.wallet.core.SigilCore
import xyz.raldavex.wallet.data.ActivityEntry
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.CoinTag
import xyz.raldavex.wallet.data.Contact
import xyz.raldavex.wallet.data.Diag
import xyz.raldavex.wallet.data.Note
import xyz.raldavex.wallet.data.PaymentRequest
import xyz.raldavex.wallet.data.PhraseCheck
import xyz.raldavex.wallet.data.PinLock
import xyz.raldavex.wallet.data.PurseCoin
import xyz.raldavex.wallet.data.SecureStore
import xyz.raldavex.wallet.data.Wallet
import xyz.raldavex.wallet.net.LiveEvents
import xyz.raldavex.wallet.net.Updater
import xyz.raldavex.wallet.net.debugOverrideBase
import xyz.raldavex.wallet.ui.PaymentNotice

/**
 * The app's one view model: the stage gate, balances, payments and their receipts, coins and
 * links, the PIN and the wallet's background work. Each job runs through the step files of this
 * package.
 */
class WalletViewModel(app: Application) : AndroidViewModel(app) {

    enum class Stage { STARTING, NO_WALLET, LOCKED, READY }

    /** Whether others can pay this wallet: its shield keys published and the pool reachable. */
    enum class Payable { PREPARING, READY, UNAVAILABLE }

    /** The steps a payment's receipt shows, in order. */
    enum class PayStep { READY, PROOF, ACCEPTED, IN_BLOCK, FINAL }

    data class UiState(
        val stage: Stage = Stage.STARTING,
        val syncing: Boolean = false,
        val address: String = "",
        val publicBalance: BigInteger? = null,
        val shielded: BigInteger? = null,
        val ready: BigInteger? = null,
        val maxSingle: BigInteger? = null,
        val ceiling: BigInteger? = null,
        val settling: BigInteger? = null,
        /** USDS balance: atomic units and decimals. */
        val usds: Pair<BigInteger, Int>? = null,
        val activity: List<ActivityEntry> = emptyList(),
        val contacts: List<Contact> = emptyList(),
        val payable: Payable = Payable.PREPARING,
        val pkShield: String? = null,
        val pkEncrypt: String? = null,
        /** A payment request opened from outside, waiting on the Pay screen. */
        val proposal: PaymentRequest? = null,
        val newPhrase: String? = null,
        val shortPhrase: Boolean = false,
        val pinSet: Boolean = false,
        val pinSettings: PinLock.Settings? = null,
        val autoPrivate: Boolean = false,
        /** A notice for each incoming payment (the stored setting). */
        val notifyPayments: Boolean = true,
        val busy: String? = null,
        /** The background maintenance's current step. */
        val line: String? = null,
        /** The live balance stream is up. */
        val up: Boolean = false,
        val message: String? = null,
        val error: String? = null,
    ) {
        /** A payment needs the PIN first. */
        val pinForPay: Boolean get() = pinSet && pinSettings?.requireForPay != false
    }

    /** The live receipt of one payment attempt: [step] is the last step reached, [active] the one under way. */
    data class Receipt(
        val payId: Long,
        val to: String,
        val amount: BigInteger,
        val txid: String? = null,
        val step: PayStep? = null,
        val active: PayStep? = PayStep.READY,
        val status: String? = null,
        val detail: String? = null,
        val note: String? = null,
        val error: String? = null,
        val landedTip: Long? = null,
        val finalTip: Long? = null,
        val tipHeight: Long? = null,
        val confirmed: Boolean = false,
        val finality: String? = null,
        val depth: Long? = null,
        val confirmations: Long? = null,
        val total: Long? = null,
    )

    sealed class CoinState {
        data object Idle : CoinState()
        data class Minting(val amount: BigInteger) : CoinState()
        data object Settling : CoinState()
        data class Ready(val coin: Wallet.MintedCoin) : CoinState()
        data class LinkShared(val coin: Wallet.MintedCoin) : CoinState()
        data class Failed(val reason: String) : CoinState()
    }

    sealed class UpdateState {
        data object Idle : UpdateState()
        data object Checking : UpdateState()
        data object UpToDate : UpdateState()
        data class Available(val release: Updater.Release) : UpdateState()
        data class Downloading(val release: Updater.Release, val pct: Int) : UpdateState()
        /** Handed to Android's installer; its outcome arrives in [Updater.installOutcome]. */
        data object Installing : UpdateState()
        data class Failed(val reason: String) : UpdateState()
    }

    /** Local figures with contacts and notes, read from the database after a sync. */
    data class Local(
        val shielded: BigInteger, val ready: BigInteger, val maxSingle: BigInteger,
        val ceiling: BigInteger, val settling: BigInteger, val contacts: List<Contact>, val notes: List<Note>,
    )

    /** What the database holds before any network read: figures, notes, history and contacts. */
    data class LocalSnapshot(
        val shielded: BigInteger, val ready: BigInteger, val maxSingle: BigInteger,
        val ceiling: BigInteger, val settling: BigInteger, val notes: List<Note>,
        val activity: List<ActivityEntry>, val contacts: List<Contact>,
    )

    /** A refresh's network results. */
    data class Refreshed(
        val transparentBalance: BigInteger,
        val hasShield: Boolean,
        val shieldedBalance: BigInteger?,
        val history: List<ActivityEntry>,
    )

    data class BraidView(
        val reachable: Boolean = false,
        val height: Long = 0,
        val netHps: Double = 0.0,
        val peers: Int = 0,
        val poolFill: Float = 0f,
        val miners: List<BraidMiner> = emptyList(),
        val blocks: List<BraidBlock> = emptyList(),
    )

    data class BraidMiner(val rig: String, val hashRate: Double, val lastSeenSecsAgo: Long, val kind: String, val isMine: Boolean)

    data class BraidBlock(val height: Long, val isBlue: Boolean, val mergeParents: Int)

    val wallet = Wallet(app)

    @get:JvmName("app")
    val application: Application = app

    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    internal val _receipt = MutableStateFlow<Receipt?>(null)
    val receipt: StateFlow<Receipt?> = _receipt.asStateFlow()
    internal val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val update: StateFlow<UpdateState> = _update.asStateFlow()
    private val _coin = MutableStateFlow<CoinState>(CoinState.Idle)
    val coin: StateFlow<CoinState> = _coin.asStateFlow()
    private val _purse = MutableStateFlow<List<PurseCoin>>(emptyList())
    val purse: StateFlow<List<PurseCoin>> = _purse.asStateFlow()
    private val _braid = MutableStateFlow(BraidView())
    val braid: StateFlow<BraidView> = _braid.asStateFlow()

    /** The newest live balance not yet shown, and when the last one was shown. */
    @Volatile internal var liveBalPending: BigInteger? = null
    @Volatile internal var liveBalAt = 0L

    /** The key that opens the PIN-wrapped seed this session; null without a PIN. */
    internal var pinKey: ByteArray? = null

    /** The payment the newest warm-up is for; an older one that finds another key stands down. */
    @Volatile internal var warmKey: String? = null

    /** Blocks on top of its own after which a payment is final. */
    val FINAL_DEPTH = 2

    private val payIds = AtomicLong()
    @Volatile private var lastPublic: BigInteger? = null
    @Volatile private var refreshAgain = false
    private var live: LiveEvents? = null
    private val readyJobs = mutableListOf<Job>()
    private var refreshJob: Job? = null
    private var warmJob: Job? = null
    private var confirmJob: Job? = null
    private var braidJob: Job? = null
    private var linksJob: Job? = null
    private var autoJob: Job? = null
    /** A coin opened before the wallet was open, claimed once it is. */
    private var heldClaim: CoinTag? = null

    init {
        viewModelScope.launch {
            val stage = withContext(Dispatchers.IO) { startStage(this@WalletViewModel, application) }
            if (stage == Stage.READY) enterReady() else _ui.update { it.copy(stage = stage) }
        }
    }

    // ── stage gate ───────────────────────────────────────────────────────────

    /** Re-reads whether a PIN is set, and its settings. */
    fun refreshPinInfo() {
        _ui.update { it.copy(pinSet = PinLock.isSet(application), pinSettings = PinLock.settings(application)) }
    }

    fun generatePhrase() {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { runCatching { generatePhraseFromWordlist() } }
            _ui.update { s -> r.fold({ s.copy(newPhrase = it) }, { s.copy(error = it.message) }) }
        }
    }

    /** Creates or imports the wallet of [phrase] and opens it. */
    fun openWallet(phrase: String) {
        viewModelScope.launch {
            _ui.update { it.copy(busy = "Opening your wallet…", error = null) }
            val r = withContext(Dispatchers.IO) { OpenWalletResult(this@WalletViewModel, phrase).run() }
            _ui.update { it.copy(busy = null, error = r.exceptionOrNull()?.let { e -> e.message ?: "The wallet could not be opened." }) }
            if (r.isSuccess) enterReady()
        }
    }

    fun unlock(pin: String) {
        viewModelScope.launch {
            _ui.update { it.copy(busy = "Unlocking…", error = null) }
            val r = withContext(Dispatchers.IO) { unlockWithPin(application, pin, this@WalletViewModel) }
            _ui.update { it.copy(busy = null) }
            // A lockout is told by the lock screen's own countdown, not by a stored message that outlives it.
            r.onSuccess { keep(it); enterReady() }.onFailure { if (it !is PinLock.LockedOut) showFailure(it) }
        }
    }

    /** Locks the wallet until its PIN is entered again; without a PIN there is nothing to lock with. */
    fun lockNow() {
        if (!PinLock.isSet(application)) return
        stopReadyWork()
        SigilCore.lockAll()
        keep(null)
        _receipt.value = null
        _ui.value = UiState(stage = Stage.LOCKED)
        refreshPinInfo()
    }

    /** Removes the wallet from this phone: its seed, its PIN and what the screens show of it. */
    fun forgetWallet() {
        stopReadyWork()
        viewModelScope.launch {
            _ui.update { it.copy(busy = "Removing the wallet…") }
            val r = withContext(Dispatchers.IO) { runCatching { forgetWalletLocal(application) } }
            r.onSuccess { leaveWallet() }.onFailure { showFailure(it) }
        }
    }

    fun clearNotice() {
        _ui.update { it.copy(message = null, error = null) }
    }

    /** The seed phrase, for showing it; null when it cannot be opened. */
    fun recoveryPhrase(): String? = runCatching { SecureStore.loadSeed(application, pinKey) }.getOrNull()

    private fun keep(key: ByteArray?) {
        pinKey?.fill(0)
        pinKey = key
    }

    /** The wallet is open: show it and start the work that keeps it current. */
    private fun enterReady() {
        val address = runCatching { wallet.address }.getOrDefault("")
        _ui.update { it.copy(stage = Stage.READY, address = address, newPhrase = null) }
        refreshPinInfo()
        startLive(address)
        readyJobs += viewModelScope.launch(Dispatchers.IO) {
            val short = runCatching { SecureStore.loadSeed(application, pinKey)?.let { PhraseCheck.isShort(it) } }.getOrNull() == true
            val auto = runCatching { wallet.db.meta(address, AUTO_PRIVATE) == "1" }.getOrDefault(false)
            val notify = notifyPaymentsEnabled(this@WalletViewModel)
            _ui.update { it.copy(shortPhrase = short, autoPrivate = auto, notifyPayments = notify) }
            reloadPurse(this@WalletViewModel)
            makePayable()
        }
        refresh()
        checkLinks(false)
        heldClaim?.let { heldClaim = null; claimCoin(it) }
        readyJobs += viewModelScope.launch(Dispatchers.IO) {
            if (startMaintenanceFound() > 0) refresh()
            // Each step shows its line from the main thread; cleared there, the line goes after them.
            withContext(Dispatchers.Main) { _ui.update { it.copy(line = null) } }
        }
        // While the live stream is down, the public balance is read every 20 s and a change pushed.
        readyJobs += viewModelScope.launch {
            while (true) {
                delay(20_000)
                if (_ui.value.up) continue
                val b = withContext(Dispatchers.IO) { loadBalance(this@WalletViewModel) } ?: continue
                if (b != lastPublic) {
                    liveBalPending = b
                    PushLiveBalance(0, this@WalletViewModel).run()
                }
            }
        }
    }

    /** After a removal or a wipe: nothing open, onboarding shows. */
    private fun leaveWallet() {
        stopReadyWork()
        keep(null)
        _receipt.value = null
        _coin.value = CoinState.Idle
        _purse.value = emptyList()
        stopMining()
        _ui.value = UiState(stage = Stage.NO_WALLET)
        refreshPinInfo()
    }

    private fun stopReadyWork() {
        live?.stop()
        live = null
        readyJobs.forEach { it.cancel() }
        readyJobs.clear()
        listOf(refreshJob, warmJob, confirmJob, braidJob, linksJob, autoJob).forEach { it?.cancel() }
    }

    override fun onCleared() {
        live?.stop()
        SigilCore.mineStop()
    }

    /** Shows why a job failed; the PIN's refusals get their own words, and a wipe leaves the wallet. */
    private fun showFailure(e: Throwable) {
        if (e is PinLock.Wiped) leaveWallet()
        val text = when (e) {
            is PinLock.Wrong -> "Wrong PIN." +
                (e.attemptsLeftBeforeWipe?.let { " $it tries left before this wallet is erased." } ?: "")
            is PinLock.LockedOut -> "Too many wrong PINs. Try again in ${(e.remainingMs + 999) / 1000} s."
            else -> e.message ?: "Something went wrong."
        }
        _ui.update { it.copy(busy = null, error = text) }
    }

    /** Runs [job] off the main thread behind the busy overlay, shows its message or failure, then refreshes. */
    private fun work(busy: String, job: suspend () -> String): Job {
        return viewModelScope.launch {
            _ui.update { it.copy(busy = busy, message = null, error = null) }
            val r = withContext(Dispatchers.IO) { runCatching { job() } }
            _ui.update { it.copy(busy = null, message = r.getOrNull()) }
            r.exceptionOrNull()?.let { showFailure(it) }
            refreshPinInfo()
            refresh()
        }
    }

    // ── PIN ──────────────────────────────────────────────────────────────────

    fun setPin(pin: String) = work("Setting the PIN…") {
        keep(setPinResult(application, pin).getOrThrow())
        "PIN set. It opens the wallet from now on."
    }

    fun changePin(current: String, newPin: String) = work("Changing the PIN…") {
        keep(verifyAndChangePin(application, current, newPin).getOrThrow())
        "PIN changed."
    }

    fun removePin(current: String) = work("Removing the PIN…") {
        removePinResult(application, current).getOrThrow()
        keep(null)
        "PIN removed."
    }

    fun setPinSettings(settings: PinLock.Settings) {
        runCatching { PinLock.updateSettings(application, settings) }
        refreshPinInfo()
    }

    // ── balances ─────────────────────────────────────────────────────────────

    /** Re-reads balances, notes, history and contacts; asked for while one runs, it runs again after. */
    fun refresh() {
        if (_ui.value.stage != Stage.READY) return
        if (refreshJob?.isActive == true) {
            refreshAgain = true
            return
        }
        refreshJob = viewModelScope.launch {
            do {
                refreshAgain = false
                _ui.update { it.copy(syncing = true) }
                withContext(Dispatchers.IO) { refreshOnce() }
            } while (refreshAgain && _ui.value.stage == Stage.READY)
            _ui.update { it.copy(syncing = false) }
        }
    }

    private suspend fun refreshOnce() {
        val first = loadTransparentFirst(this)
        PublishLocalBalancesSnap(this).run().onSuccess { s ->
            _ui.update {
                it.copy(
                    publicBalance = first ?: it.publicBalance, shielded = s.shielded, ready = s.ready,
                    maxSingle = s.maxSingle, ceiling = s.ceiling, settling = s.settling,
                    activity = s.activity, contacts = s.contacts,
                )
            }
        }
        val r = loadRefreshed(this, first)
        val received = logIncoming()
        val usds = RefreshOnceBalance(this).run()
        val local = RefreshOnceLocal(this).run().getOrNull()
        r.onSuccess { f ->
            trackPublic(f.transparentBalance)
            val history = if (received) loadActivityOrNull(this) ?: f.history else f.history
            _ui.update { s ->
                (local?.let { s.withLocal(it) } ?: s).copy(
                    publicBalance = f.transparentBalance,
                    shielded = f.shieldedBalance ?: local?.shielded ?: s.shielded,
                    usds = usds ?: s.usds,
                    activity = history,
                    payable = if (f.hasShield) Payable.READY else s.payable,
                )
            }
        }.onFailure { e -> _ui.update { it.copy(error = "Could not reach the node: ${e.message}") } }
        maybeAutoPrivate()
    }

    private fun UiState.withLocal(l: Local) = copy(
        shielded = l.shielded, ready = l.ready, maxSingle = l.maxSingle,
        ceiling = l.ceiling, settling = l.settling, contacts = l.contacts,
    )

    /** Applies [transform] to the screen state together with fresh local figures. */
    suspend fun setWithLocalFigures(transform: (UiState) -> UiState) {
        val local = withContext(Dispatchers.IO) { RefreshOnceLocal(this@WalletViewModel).run() }.getOrNull()
        _ui.update { s -> transform(s).let { t -> local?.let { t.withLocal(it) } ?: t } }
    }

    /** Remembers the public balance last shown, so the balance watch pushes only a change. */
    fun trackPublic(balance: BigInteger) {
        lastPublic = balance
    }

    /** Logs the payments the last scans found and, with payment notices on, tells of them. */
    private fun logIncoming(): Boolean {
        val got = runCatching { wallet.takeIncoming() }.getOrDefault(emptyList())
        if (got.isEmpty()) return false
        logIncomingPayments(this, got).onFailure { Diag.log("incoming: not logged: ${it.message?.take(120)}") }
        if (notifyPaymentsEnabled(this)) {
            val total = got.fold(BigInteger.ZERO) { a, p -> a + p.value }
            _ui.update { it.copy(message = "Received ${Amount.format(total)} SIGIL.") }
            PaymentNotice.show(application, "Received ${Amount.format(total)} SIGIL", got.mapNotNull { it.memo }.joinToString(" · "))
        }
        return true
    }

    fun setNotifyPayments(on: Boolean) {
        _ui.update { it.copy(notifyPayments = on) }
        viewModelScope.launch(Dispatchers.IO) { setNotifyPaymentsTask(this@WalletViewModel, on) }
    }

    private fun startLive(address: String) {
        live?.stop()
        live = LiveEvents(address, debugOverrideBase() ?: NODE, object : LiveEvents.Listener {
            override fun onBalance(balance: BigInteger, height: Long) {
                liveBalPending = balance
                // A burst is shown once: an event soon after the last push waits, and the first push takes the newest.
                val wait = if (System.currentTimeMillis() - liveBalAt < 2_000) 750L else 0L
                viewModelScope.launch { PushLiveBalance(wait, this@WalletViewModel).run() }
            }

            override fun onNote(height: Long) {
                viewModelScope.launch { refreshAfterDelay() }
            }

            override fun onLagged() = refresh()

            override fun onLive(up: Boolean) = setLiveUp(up)
        }).also { it.start(viewModelScope) }
    }

    /** Publishes this wallet's shield keys when needed and shows whether it can be paid. */
    private suspend fun makePayable() {
        _ui.update { it.copy(payable = Payable.PREPARING) }
        runCatching { loadMyShieldKeys() }
            .onSuccess { k -> _ui.update { it.copy(pkShield = k.pkShield, pkEncrypt = k.pkEncrypt) } }
        val ok = autoPublish() && fetchShieldedAnchor() != null
        _ui.update { it.copy(payable = if (ok) Payable.READY else Payable.UNAVAILABLE) }
    }

    /** One step the background maintenance reports: shown as the maintenance line, figures re-read. */
    suspend fun maintenanceStep(step: String) {
        showMaintenanceLine(step)
        setWithLocalFigures { it }
    }

    // ── privacy ──────────────────────────────────────────────────────────────

    /**
     * Makes the public balance private. One shielding at a time: it waits for an auto-private one
     * under way, and holds [autoJob] so that none starts beside it.
     */
    fun makePrivate() {
        val previous = autoJob
        autoJob = work("Making your money private…") {
            previous?.join()
            val amount = (_ui.value.publicBalance ?: wallet.transparentBalance()) - pendingShield()
            val n = makePrivateRun(auto = false, autoFloor = Wallet.MIN_NOTE, amount = amount).getOrThrow()
            _ui.update { it.copy(autoPrivate = true) }
            "${Amount.format(amount)} SIGIL is on its way to private ($n deposit${if (n == 1) "" else "s"})."
        }
    }

    fun setAutoPrivate(on: Boolean) {
        _ui.update { it.copy(autoPrivate = on) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { wallet.db.setMeta(wallet.address, AUTO_PRIVATE, if (on) "1" else "0") }
            if (on) maybeAutoPrivate()
        }
    }

    /** With auto-private on, makes public money private once a note's worth is there. */
    fun maybeAutoPrivate() {
        if (autoJob?.isActive == true || _ui.value.stage != Stage.READY) return
        autoJob = viewModelScope.launch(Dispatchers.IO) {
            if (runCatching { wallet.db.meta(wallet.address, AUTO_PRIVATE) }.getOrNull() != "1") return@launch
            val public = _ui.value.publicBalance ?: return@launch
            val amount = public - (runCatching { pendingShield() }.getOrNull() ?: return@launch)
            if (amount < Wallet.MIN_NOTE || !autoPublish()) return@launch
            val r = makePrivateRun(auto = true, autoFloor = Wallet.MIN_NOTE, amount = amount)
                .onFailure { Diag.log("auto-private: ${it.message?.take(160)}") }
            _ui.update { it.copy(message = r.getOrNull()?.let { "${Amount.format(amount)} SIGIL is on its way to private." }) }
            refresh()
        }
    }

    fun combineNotes() = work("Combining notes…") {
        val merged = combineNotesCatching().getOrThrow()
        tidyMerged()
        if (merged.signum() > 0) "Combined ${Amount.format(merged)} SIGIL into one note." else "Nothing to combine."
    }

    fun rescanNotes() = work("Looking for your notes…") {
        val n = rescanNotesResult(this).getOrThrow()
        "Rescan done: $n note${if (n == 1) "" else "s"} found."
    }

    // ── contacts ─────────────────────────────────────────────────────────────

    fun addContact(label: String, address: String) {
        if (!PaymentRequest.isAddress(address)) {
            _ui.update { it.copy(error = "That is not an address: an address is 64 hexadecimal characters.") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { saveContact(this@WalletViewModel, label, address) }.onFailure { showFailure(it) }
            reloadContacts()
        }
    }

    fun deleteContact(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { deleteContactById(id) }.onFailure { showFailure(it) }
            reloadContacts()
        }
    }

    private fun reloadContacts() {
        runCatching { wallet.db.contacts() }.onSuccess { c -> _ui.update { it.copy(contacts = c) } }
    }

    /** The contact name for [address], if it is a contact. */
    fun labelFor(address: String): String? =
        _ui.value.contacts.firstOrNull { it.address.equals(address, ignoreCase = true) }?.label

    // ── payments ─────────────────────────────────────────────────────────────

    /** Puts a payment request opened from outside on the Pay screen, for review. */
    fun proposePayment(req: PaymentRequest) {
        _ui.update { it.copy(proposal = req) }
    }

    /** Prepares a payment of [amount] to [req] ahead of the tap, so paying goes faster. */
    fun warmUp(req: PaymentRequest, amount: BigInteger) {
        val key = "${req.address}:$amount"
        if (key == warmKey) return
        warmKey = key
        val previous = warmJob
        warmJob = viewModelScope.launch { warmUpPayment(previous, key, req, amount) }
    }

    /** Pays [amount] to [req], checking [pin] first when the PIN guards payments. */
    fun pay(req: PaymentRequest, amount: BigInteger, pin: String?) {
        viewModelScope.launch {
            if (pin != null) {
                withContext(Dispatchers.IO) { confirmPinCatching(application, pin) }
                    .exceptionOrNull()?.let { showFailure(it); return@launch }
            }
            _ui.update { it.copy(proposal = null, error = null) }
            performPayment(req, amount, 1, null)
        }
    }

    /** Sends one attempt of a payment and follows it to settlement; [receipt] carries an earlier attempt's note. */
    fun performPayment(req: PaymentRequest, amount: BigInteger, attempt: Int, receipt: Receipt?) {
        val payId = payIds.incrementAndGet()
        _receipt.value = Receipt(payId, to = req.address, amount = amount, note = receipt?.note)
        viewModelScope.launch {
            val out = withContext(Dispatchers.IO) { PerformPaymentOutcome(this@WalletViewModel, req, amount, payId).run() }
            val o = out.getOrElse { e ->
                failPay(payId, e.message ?: "The payment could not be sent.", revertStatus = true)
                refresh()
                return@launch
            }
            reach(payId, PayStep.ACCEPTED, PayStep.IN_BLOCK) { it.copy(txid = o.txid, detail = null) }
            withContext(Dispatchers.IO) { loadActivityOrNull(this@WalletViewModel) }
                ?.let { a -> _ui.update { it.copy(activity = a) } }
            WatchSettlement(req, this@WalletViewModel, o.txid, payId, attempt, amount, o.activityId, o.nullifier).run()
        }
    }

    /**
     * Marks [done] reached on the receipt of [payId], with [next] under way, and applies [update].
     * A step behind the one reached is ignored: the receipt only moves forward.
     */
    fun reach(payId: Long, done: PayStep, next: PayStep?, update: (Receipt) -> Receipt) {
        _receipt.update { r ->
            if (r == null || r.payId != payId || r.error != null || (r.step != null && done < r.step)) r
            else update(r.copy(step = done, active = next))
        }
    }

    /** Shows [message] as the failure of payment [payId]; [revertStatus] takes back its steps too (nothing was sent). */
    fun failPay(payId: Long, message: String, revertStatus: Boolean) {
        _receipt.update { r ->
            if (r == null || r.payId != payId) r
            else r.copy(error = message, active = null, step = if (revertStatus) null else r.step)
        }
    }

    /** Counts the confirmations of [txid] from [height] while its receipt is shown. */
    fun startConfirmations(txid: String, height: Long) {
        confirmJob?.cancel()
        confirmJob = viewModelScope.launch { trackConfirmations(height, txid) }
    }

    /** Closes the receipt; a payment under way keeps going. */
    fun closeReceipt() {
        _receipt.value = null
    }

    // ── coins and links ──────────────────────────────────────────────────────

    /** Re-reads the purse (coins and links) from the database. */
    fun loadPurse() {
        runCatching { wallet.db.purse(wallet.address) }.onSuccess { _purse.value = it }
    }

    /** The meta key under which the nullifier of purse row [rowId] is kept. */
    fun coinNfKey(rowId: Long): String = "coin_nf_$rowId"

    /** Mints a bearer coin of [amount]: proved, then Ready once its money has landed. */
    fun mintCoin(amount: BigInteger) {
        _coin.value = CoinState.Minting(amount)
        viewModelScope.launch {
            val minted = withContext(Dispatchers.IO) { mintCoinResult(amount) }
            val c = minted.getOrElse {
                _coin.value = CoinState.Failed(it.message ?: "The coin could not be made.")
                return@launch
            }
            _coin.value = CoinState.Settling
            val settled = withContext(Dispatchers.IO) {
                val rowId = recordMintedRow(c)
                runCatching { awaitMintSettled(c) }.getOrDefault(false).also { if (it) finishMint(rowId, c) }
            }
            _coin.value = if (settled) CoinState.Ready(c)
            else CoinState.Failed("Its money was not seen to land. The coin is listed under Links you sent: take it back to be sure.")
            refresh()
        }
    }

    fun resetCoin() {
        _coin.value = CoinState.Idle
    }

    /** The coin's link went out: its purse row now waits to be collected. */
    fun linkShared(coin: Wallet.MintedCoin) {
        _coin.value = CoinState.LinkShared(coin)
        viewModelScope.launch(Dispatchers.IO) { markGiven(coin, "link") }
    }

    /** The coin is on an NFC tag of [bytes] bytes: its purse row now waits to be collected. */
    fun coinWritten(coin: Wallet.MintedCoin, bytes: Int) {
        Diag.log("coin: written to a tag, $bytes bytes")
        _coin.value = CoinState.Idle
        _ui.update { it.copy(message = "${Amount.format(coin.amount)} SIGIL is on the tag.") }
        viewModelScope.launch(Dispatchers.IO) { markGiven(coin, "tag") }
    }

    /** The tag was not written; the coin stays Ready for another tag. */
    fun coinWriteFailed(reason: String) {
        _ui.update { it.copy(error = reason) }
    }

    private fun markGiven(coin: Wallet.MintedCoin, to: String) {
        val uri = coin.tag.toUri()
        runCatching {
            wallet.db.purse(wallet.address).firstOrNull { it.uri == uri }
                ?.let { wallet.db.purseSetStatus(it.id, PurseCoin.GIVEN, counterparty = to) }
        }
        loadPurse()
    }

    /** Collects the money on a coin or link into this wallet; before the wallet is open, once it is. */
    fun claimCoin(tag: CoinTag) {
        if (_ui.value.stage != Stage.READY) {
            heldClaim = tag
            return
        }
        viewModelScope.launch {
            val uri = tag.toUri()
            val row = withContext(Dispatchers.IO) {
                runCatching {
                    wallet.db.purse(wallet.address).firstOrNull { it.uri == uri }
                        ?: PurseCoin(wallet = wallet.address, direction = PurseCoin.IN, uri = uri,
                            amount = tag.amount?.toString(), status = PurseCoin.HELD)
                            .let { it.copy(id = wallet.db.purseAdd(it)) }
                }.getOrNull()
            }
            collect(tag, row, "Collecting the money…")
        }
    }

    /** Collects the first link or coin found in [text]; false when there is none. */
    fun claimFromText(text: String?): Boolean {
        claimCoin(CoinTag.find(text) ?: return false)
        return true
    }

    /** Takes the money on a link this wallet sent back into it. */
    fun takeBack(coin: PurseCoin) {
        val tag = coin.tag ?: return
        viewModelScope.launch { collect(tag, coin, "Taking the link back…") }
    }

    private suspend fun collect(tag: CoinTag, row: PurseCoin?, busy: String) {
        _ui.update { it.copy(busy = busy, message = null, error = null) }
        val r = withContext(Dispatchers.IO) {
            claimCoinCatching(tag).onSuccess { o -> row?.let { recordClaimOutcome(o, it) } }
        }
        val amount = tag.amount?.let { " ${Amount.format(it)} SIGIL" }.orEmpty()
        _ui.update { s ->
            r.fold({ o ->
                when (o) {
                    is Wallet.ClaimOutcome.Claimed -> s.copy(busy = null, message = "Collected$amount.")
                    is Wallet.ClaimOutcome.AlreadySpent -> s.copy(busy = null, error = "This money was already collected.")
                    is Wallet.ClaimOutcome.NotLanded -> s.copy(busy = null, error = "This money has not landed yet. Try again in a moment.")
                    else -> s.copy(busy = null, error = "There is no money on this link.")
                }
            }, { s.copy(busy = null, error = it.message ?: "The money could not be collected.") })
        }
        refresh()
    }

    /** Marks the links this wallet sent that were collected; [force] looks now, with a short wait. */
    fun checkLinks(force: Boolean) {
        if (linksJob?.isActive == true) return
        linksJob = viewModelScope.launch(Dispatchers.IO) {
            val open = runCatching { wallet.db.purse(wallet.address) }.getOrDefault(emptyList())
                .filter { it.direction == PurseCoin.OUT && (it.status == PurseCoin.GIVEN || it.status == PurseCoin.MINTED) }
            val gone = runCatching { markSpentElsewhere(open, this@WalletViewModel, force) }.getOrDefault(emptyList())
            if (gone.isNotEmpty()) {
                _ui.update { it.copy(message = if (gone.size == 1) "A link you sent was collected." else "${gone.size} links you sent were collected.") }
            }
            loadPurse()
        }
    }

    // ── nearby ───────────────────────────────────────────────────────────────

    /** This wallet as nearby phones see it. */
    fun bleIdentity(): BleIdentity =
        BleIdentity(addr = wallet.address, pkShield = _ui.value.pkShield, pkEnc = _ui.value.pkEncrypt, name = Build.MODEL)

    /** A BLE client that introduces this wallet to the phones it finds. */
    fun nearbyCentral(listener: BleCentral.Listener) = BleCentral(application, NearbyScanBleIdentity(this), listener)

    /** The identity the visible (advertising) side offers to phones that connect. */
    fun nearbyReceiveIdentity(): () -> BleIdentity = NearbyReceiveBleIdentity(this)

    /** Phones found nearby, the strongest signal first. */
    fun byStrength(found: Collection<BleCentral.Found>): List<BleCentral.Found> = found.sortedWith(RssiDescendingComparator())

    // ── the braid ────────────────────────────────────────────────────────────

    fun startBraidWatch() {
        if (braidJob?.isActive == true) return
        braidJob = viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                _braid.value = loadBraidView()
                delay(5_000)
            }
        }
    }

    fun stopBraidWatch() {
        braidJob?.cancel()
        braidJob = null
    }

    // ── updates ──────────────────────────────────────────────────────────────

    /** Asks the release host whether a newer version exists. */
    fun checkUpdate() {
        _update.value = UpdateState.Checking
        viewModelScope.launch {
            val c = withContext(Dispatchers.IO) { runCatching { fetchUpdateCheck(BuildConfig.VERSION_CODE.toLong()) } }
            _update.value = when (val r = c.getOrElse { Updater.Check.Failed(it.message ?: "The check failed.") }) {
                is Updater.Check.UpToDate -> UpdateState.UpToDate
                is Updater.Check.Available -> UpdateState.Available(r.release)
                is Updater.Check.Failed -> UpdateState.Failed(r.reason)
            }
        }
    }

    /** Downloads [release] with progress, checks it and hands it to Android's installer. */
    fun installUpdate(release: Updater.Release) {
        _update.value = UpdateState.Downloading(release, 0)
        Updater.installOutcome.value = null
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                downloadUpdateCatching(application, release).mapCatching { installUpdateCatching(application, it).getOrThrow() }
            }
            _update.value = r.fold({ UpdateState.Installing }, { UpdateState.Failed(it.message ?: "The update could not be installed.") })
            // The installer's refusal or cancel comes back through UpdateReceiver; a success replaces the app.
            if (r.isSuccess) _update.compareAndSet(UpdateState.Installing, UpdateState.Failed(Updater.installOutcome.filterNotNull().first()))
        }
    }

    // ── mining ───────────────────────────────────────────────────────────────

    /** How hard the core's miner works: its threads, and the percent of each time slice they hash. */
    enum class MineDuty(val threads: Int, val percent: Int) {
        ECO(1, 30),
        FULL(maxOf(1, Runtime.getRuntime().availableProcessors() / 2), 100),
        TURBO(Runtime.getRuntime().availableProcessors(), 100),
    }

    /** The duty chosen and the miner's counters ([stats] null before the first start). */
    data class Mining(val duty: MineDuty = MineDuty.ECO, val stats: SigilCore.MineStats? = null)

    private val _mining = MutableStateFlow(Mining())
    val mining: StateFlow<Mining> = _mining.asStateFlow()
    private var mineJob: Job? = null

    /** Mines for this wallet against the node at [duty], reading the counters every second while it runs. */
    fun startMining(duty: MineDuty = _mining.value.duty) {
        _mining.update { it.copy(duty = duty) }
        mineJob?.cancel()
        mineJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching { SigilCore.mineStart(debugOverrideBase() ?: NODE, wallet.address, duty.threads, duty.percent) }
                .onFailure { showFailure(it); return@launch }
            Diag.log("mining: ${duty.threads} thread(s) at ${duty.percent}%")
            do {
                val s = SigilCore.mineStats()
                _mining.update { it.copy(stats = s) }
                delay(1_000)
            } while (s.running)
        }
    }

    /** Takes [duty] at once while mining, else for the next start. */
    fun setMineDuty(duty: MineDuty) {
        if (_mining.value.stats?.running == true) startMining(duty) else _mining.update { it.copy(duty = duty) }
    }

    fun stopMining() {
        mineJob?.cancel()
        mineJob = viewModelScope.launch(Dispatchers.IO) {
            SigilCore.mineStop()
            _mining.update { it.copy(stats = SigilCore.mineStats()) }
        }
    }

    private companion object {
        const val NODE = "https://primary-node.example/v1"
        const val AUTO_PRIVATE = "auto_private"
    }
}
