package xyz.raldavex.wallet.data

import android.content.Context
import java.io.IOException
import java.math.BigInteger
import org.json.JSONArray
import xyz.raldavex.wallet.core.SigilCore
import xyz.raldavex.wallet.net.SigilApi

/**
 * One wallet on this device: its sealed phrase, its open key handle in the native core, its local
 * notes and ledger ([db]) and the node ([api]). Every member blocks; call them off the main thread.
 *
 * Own deposits are filed as `v7:<cm>` under their derivation index; notes that arrive by a send
 * (payments, change, merged notes, claimed coins) as `recv7:<blinding>` under a fresh index. Pool
 * scans give both their positions.
 */
class Wallet(private val ctx: Context) {
    val db = Db(ctx)
    val api = SigilApi()

    @Volatile private var handle = 0L
    @Volatile private var openAddress: String? = null

    /** The open wallet's address; throws when none is open. */
    val address: String get() = openAddress ?: throw IllegalStateException("no wallet open")

    data class Figures(
        val shielded: BigInteger,
        val ready: BigInteger,
        val maxSingle: BigInteger,
        val ceiling: BigInteger,
        val settling: BigInteger,
    )
    data class PayOutcome(val activityId: Long, val nullifier: String, val txid: String)
    data class SettleResult(val settled: Boolean, val staleNoteRetired: Boolean, val detail: String?)
    data class MintedCoin(val activityId: Long, val nullifier: String, val txid: String, val tag: CoinTag, val amount: BigInteger)
    data class Incoming(val value: BigInteger, val memo: String?)

    sealed class ClaimOutcome {
        data class Claimed(val txid: String) : ClaimOutcome()
        /** The coin's note is spent: someone claimed it first. */
        data object AlreadySpent : ClaimOutcome()
        /** No note for this key is in the pool yet: the mint has not landed. */
        data object NotLanded : ClaimOutcome()
        /** The coin is not of this pool (a generation-1 coin or another network). */
        data object NotFound : ClaimOutcome()
    }

    // ── open, unlock, forget ─────────────────────────────────────────────────
    fun hasWallet(): Boolean = SecureStore.hasSeed(ctx)

    fun isPinWrapped(): Boolean = SecureStore.isPinWrapped(ctx)

    /** Opens the stored phrase of a wallet without a PIN layer; false when none is stored. */
    fun unlockStored(): Boolean = openStored(null)

    fun unlockStored(pinKey: ByteArray): Boolean = openStored(pinKey)

    private fun openStored(pinKey: ByteArray?): Boolean {
        open(SecureStore.loadSeed(ctx, pinKey) ?: return false)
        return true
    }

    /** Opens [phrase] in the core, then stores it sealed (under [pinKey] when given). */
    fun createOrImport(phrase: String, pinKey: ByteArray?) {
        require(phrase.isNotBlank()) { "enter a recovery phrase" }
        open(phrase)
        SecureStore.saveSeed(ctx, phrase, pinKey)
    }

    private fun open(phrase: String) {
        val h = SigilCore.unlock(phrase)
        SigilCore.lock(handle)
        handle = h
        openAddress = SigilCore.address(h).also { SecureStore.rememberAddress(ctx, it) }
    }

    /** Locks every key, wipes the stored phrase and this phone's records (the database), and closes the wallet. */
    fun forget() {
        SigilCore.lockAll()
        SecureStore.clear(ctx)
        db.close()
        ctx.deleteDatabase(db.databaseName)
        handle = 0L
        openAddress = null
    }

    private fun keyHandle(): Long = handle.takeIf { it != 0L } ?: throw IllegalStateException("no wallet open")

    // ── public balances and keys ─────────────────────────────────────────────
    fun transparentBalance(): BigInteger = api.account(address).balance

    /** The USDS balance in atomic units, with its decimals. */
    fun usdsBalance(): Pair<BigInteger, Int> = api.account(address).let { it.usds to it.usdsDecimals }

    fun myShieldKeys(): SigilCore.ShieldKeys = SigilCore.shieldKeysV7(keyHandle())

    /** Publishes this wallet's shield keys unless the node already has them; true when it has them. */
    fun ensurePublished(): Boolean {
        val mine = myShieldKeys()
        if (api.shieldedAddress(address) == mine) return true
        val txid = submitSigned("publish_keys", listOf(mine.pkShield, mine.pkEncrypt))
        db.logActivity(ActivityEntry(wallet = address, kind = "register", direction = "self", amount = "0",
            state = ActivityState.CONFIRMED, txid = txid))
        return api.shieldedAddress(address) == mine
    }

    /** Signs [action] with the next nonce of this address and posts it; returns the txid. */
    @Synchronized
    private fun submitSigned(action: String, fields: List<String>): String =
        api.submit(SigilCore.signRpc(keyHandle(), action, fields, api.account(address).nonce + 1))

    // ── making money private ─────────────────────────────────────────────────
    /**
     * Shields [amount] of the public balance into notes to self: `min(keyHolders, amount / live,
     * MAX_DEPOSIT_NOTES)` notes of equal value (the last takes the remainder), so every note holds
     * at least [live]; one note when [keyHolders] is 1. Each is a signed "shield" request, filed as
     * `v7:<cm>` and logged as a "shield" row. [progress] gets (done, total, label). Returns the
     * number of notes made.
     */
    fun makePrivate(amount: BigInteger, live: BigInteger, keyHolders: Int, progress: (Int, Int, String) -> Unit): Result<Int> =
        runCatching {
            require(amount >= live && amount.signum() > 0) { "the amount is below the smallest note" }
            val count = minOf(keyHolders.toLong(), (amount / live.max(BigInteger.ONE)).toLong(), MAX_DEPOSIT_NOTES.toLong()).toInt()
            val each = amount / count.toBigInteger()
            val h = keyHandle()
            for (i in 0 until count) {
                progress(i, count, "Making private…")
                val value = (if (i == count - 1) amount - each * (count - 1).toBigInteger() else each).toString()
                val index = db.nextNoteIndex(address)
                val cm = SigilCore.noteCommitmentV7(h, index, value)
                val txid = submitSigned("shield", listOf(value, cm, SigilCore.sealNoteToSelfV7(h, index, value)))
                db.recordNote(address, index, value, "v7:$cm")
                db.logActivity(ActivityEntry(wallet = address, kind = "shield", direction = "self", amount = value,
                    state = ActivityState.SUBMITTED, txid = txid, ref = cm))
            }
            progress(count, count, "Made private")
            count
        }

    /** Waits up to [timeoutMs] for the submitted deposits to land, confirming each that has. */
    fun confirmDeposits(timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            syncPoolFast()
            if (settleShields() == 0 || System.currentTimeMillis() > deadline) return
            Thread.sleep(POLL_MS)
        }
    }

    /** Value of the deposits submitted and not yet confirmed. */
    fun pendingShieldValue(): BigInteger = db.unsettled(address).filter { it.kind == "shield" }
        .fold(BigInteger.ZERO) { acc, e -> acc + e.amount.toBigIntegerOrZero() }

    /** Confirms the deposits whose note has a position and fails those the node rejected; returns how many are left. */
    private fun settleShields(): Int {
        val rows = db.unsettled(address).filter { it.kind == "shield" }
        val notes = db.notes(address)
        return rows.count { row ->
            val note = notes.firstOrNull { it.bareCommitment() == row.ref }
            when {
                note?.position != null -> { db.updateActivity(row.id, ActivityState.CONFIRMED); false }
                row.txid != null && runCatching { api.txStatus(row.txid) }.getOrNull()?.status == "rejected" -> {
                    db.updateActivity(row.id, ActivityState.FAILED, "the deposit was refused")
                    note?.let { db.deleteNote(address, it.commitment) }
                    false
                }
                else -> true
            }
        }
    }

    // ── pool scans ───────────────────────────────────────────────────────────
    /** Scans the whole pool; returns the shielded balance. */
    fun syncPool(): BigInteger {
        scan(0, fileSelf = false)
        return shieldedBalance()
    }

    /** Scans the leaves added since the last scan; returns the shielded balance. */
    fun syncPoolFast(): BigInteger {
        scan(db.meta(address, META_POOL_SYNCED)?.toIntOrNull() ?: 0, fileSelf = false)
        return shieldedBalance()
    }

    /** Scans the whole pool for own deposit notes missing from [db] and files them; returns how many. */
    fun rescanSelfNotes(): Int = scan(0, fileSelf = true)

    /** Payments the scans found since the last call. */
    fun takeIncoming(): List<Incoming> = synchronized(incoming) { incoming.toList().also { incoming.clear() } }

    private val incoming = mutableListOf<Incoming>()

    private fun shieldedBalance(): BigInteger = localFigures(db.notes(address, includeSpent = false)).shielded

    /**
     * Scans the leaves from [from] on with this wallet's key: gives own notes their positions and
     * files received notes not yet known. A received note on a leaf past the last scan is reported
     * as [Incoming] unless it is an output this wallet sent itself (a merge or a claimed coin).
     * Own deposit notes missing from [db] are filed only with [fileSelf]; returns how many were.
     */
    @Synchronized
    private fun scan(from: Int, fileSelf: Boolean): Int {
        val me = address
        val synced = db.meta(me, META_POOL_SYNCED)?.toIntOrNull() ?: 0
        val epoch = api.shieldedAnchor().epoch
        val lv = api.leaves(from)
        val found = SigilCore.scanPoolV7(keyHandle(), emptyList(), lv.ciphertexts, lv.leaves)
        // Indices seen in the pool are never handed out again.
        found.mapNotNull { it.index }.maxOrNull()?.let { top ->
            if (db.nextNoteIndexPeek(me) <= top) db.setMeta(me, Db.META_NOTE_INDEX, (top + 1).toString())
        }
        val notes = db.notes(me)
        val selfOutputs = db.activity(me).mapNotNullTo(HashSet()) { e ->
            Settlement.decodeRestore(e.ref)?.let { r -> r.selfOutputIndex?.let { r.outputCms.getOrNull(it.toInt()) } }
        }
        var filed = 0
        for (f in found) {
            val rel = f.position ?: continue
            if (f.value == "0") continue
            val cm = lv.leaves[rel.toInt()]
            val index = if (f.index != null) {
                if (notes.none { it.index == f.index && !it.isReceived() }) {
                    if (!fileSelf) continue
                    db.recordNote(me, f.index, f.value, "v7:$cm")
                    filed++
                }
                f.index
            } else {
                notes.firstOrNull { it.receivedBlinding() == f.blindingHex }?.index
                    ?: db.nextNoteIndex(me).also {
                        db.recordNote(me, it, f.value, "recv7:${f.blindingHex}")
                        if (from + rel >= synced && cm !in selfOutputs) {
                            synchronized(incoming) { incoming.add(Incoming(BigInteger(f.value), f.memo)) }
                        }
                    }
            }
            db.setNotePosition(me, index, from + rel, epoch)
        }
        db.setMeta(me, META_POOL_SYNCED, maxOf(synced, from + lv.leaves.size).toString())
        return filed
    }

    /** Marks spent every spendable note whose nullifier the node has seen; returns how many. */
    fun retireSpentElsewhere(): Int {
        val h = keyHandle()
        return db.notes(address, onlySpendable = true).count { n ->
            api.nullifier(SigilCore.noteNullifierV7(h, n.position!!)).also { if (it) db.markSpent(address, n.index) }
        }
    }

    /**
     * Figures over unspent [notes]: shielded (all), ready (located), settling (not yet located),
     * maxSingle (the largest payment one note can make, fee deducted) and ceiling (the largest
     * payment two notes of one epoch can make, fee deducted).
     */
    fun localFigures(notes: List<Note>): Figures {
        fun sum(ns: List<Note>) = ns.fold(BigInteger.ZERO) { acc, n -> acc + n.value.toBigIntegerOrZero() }
        val live = notes.filter { !it.spent }
        val ready = live.filter { it.spendable }
        val epochValues = ready.groupBy { it.epoch }.values.map { g -> g.map { it.value.toBigIntegerOrZero() }.sortedDescending() }
        val maxSingle = epochValues.maxOfOrNull { it.first() } ?: BigInteger.ZERO
        val maxPair = epochValues.maxOfOrNull { it.take(2).fold(BigInteger.ZERO, BigInteger::add) } ?: BigInteger.ZERO
        val fee = fee()
        return Figures(sum(live), sum(ready), (maxSingle - fee).max(BigInteger.ZERO),
            (maxPair - fee).max(BigInteger.ZERO), sum(live.filter { it.position == null }))
    }

    private fun fee(): BigInteger = BigInteger(SigilCore.shieldedFee())

    // ── paying ───────────────────────────────────────────────────────────────
    /**
     * Pays [amount] privately to [req]'s shield keys (from the request, else those the node
     * publishes for its address): "Proving…", then "Sending…" to [progress]. The inputs are marked
     * spent, the change filed as a received note, the send logged as a "private_send" row whose
     * ref is its [Settlement] restore ref.
     */
    @Synchronized
    fun pay(req: PaymentRequest, amount: BigInteger, progress: (String) -> Unit): PayOutcome {
        val keys = recipientKeys(req)
        val inputs = chooseInputs(amount + fee()) ?: throw IllegalStateException("not enough private money ready for this payment")
        progress("Proving…")
        return spend(inputs, keys, amount, req.message.orEmpty(), "private_send", "out", req.address, progress)
    }

    private fun recipientKeys(req: PaymentRequest): SigilCore.ShieldKeys =
        if (req.isSelfContained) SigilCore.ShieldKeys(req.pkShield!!, req.pkEncrypt!!)
        else db.shieldedKeys(req.address)?.let { SigilCore.ShieldKeys(it.first, it.second) }
            ?: api.shieldedAddress(req.address)?.also { db.rememberShieldedKeys(req.address, it.pkShield, it.pkEncrypt) }
            ?: throw IllegalStateException("the payee has not published a private address")

    /**
     * The inputs for a send needing [need]: the smallest spendable note that covers it (epochs
     * newest first, unlabelled last), else the two largest notes of one epoch (unlabelled first)
     * when together they cover it; null when nothing does.
     */
    private fun chooseInputs(need: BigInteger): List<Note>? {
        val byEpoch = db.notes(address, onlySpendable = true).filter { it.isV7() }.groupBy { it.epoch }
            .mapValues { (_, g) -> g.sortedWith(NoteValueAscendingComparator()) }
        for (e in byEpoch.keys.sortedWith(EpochDescendingNullsLastComparator())) {
            byEpoch.getValue(e).firstOrNull { it.value.toBigIntegerOrZero() >= need }?.let { return listOf(it) }
        }
        for (e in byEpoch.keys.sortedWith(EpochDescendingNullsFirstComparator())) {
            val two = byEpoch.getValue(e).takeLast(2).reversed()
            if (two.size == 2 && two.sumOf { it.value.toBigIntegerOrZero() } >= need) return two
        }
        return null
    }

    /**
     * Builds and uploads a send of [amount] from this wallet's [inputs] (one or two) to [keys], then
     * does the bookkeeping: inputs spent, change filed, the merged note filed when [direction] is
     * "self", the ledger row logged.
     */
    @Synchronized
    private fun spend(
        inputs: List<Note>, keys: SigilCore.ShieldKeys, amount: BigInteger, memo: String,
        kind: String, direction: String, counterparty: String?, progress: (String) -> Unit,
    ): PayOutcome {
        val h = keyHandle()
        val me = address
        val leavesJson = JSONArray(api.leaves(0).leaves).toString()
        val capacity = api.shieldedAnchor().capacity
        val walletNotes = inputs.map { n ->
            SigilCore.WalletNote(null, n.value, n.receivedBlinding() ?: SigilCore.noteBlindingV7(h, n.index), n.position, false)
        }
        val send = if (walletNotes.size == 1) {
            SigilCore.buildPrivateSendV7(h, walletNotes[0], leavesJson, capacity, keys.pkShield, keys.pkEncrypt, amount.toString(), memo)
        } else {
            SigilCore.buildPrivateSend2V7(h, walletNotes[0], walletNotes[1], leavesJson, capacity, keys.pkShield, keys.pkEncrypt, amount.toString(), memo)
        }
        val changeBlinding = SigilCore.lastChangeBlinding
        progress("Sending…")
        val txid = api.sendPrivate(send.body)
        inputs.forEach { db.markSpent(me, it.index) }
        val change = if (send.changeValue.toBigIntegerOrZero().signum() > 0) {
            val index = db.nextNoteIndex(me)
            db.recordNote(me, index, send.changeValue, "recv7:$changeBlinding")
            db.notes(me, decrypt = false).first { it.index == index }.commitment
        } else null
        if (direction == "self") db.recordNote(me, db.nextNoteIndex(me), send.out0Value, "recv7:${send.out0BlindingHex}")
        val nullifier = send.body.getString("nullifier")
        val cms = send.body.getJSONArray("cm_outs").let { a -> (0 until a.length()).map { a.getString(it) } }
        val id = db.logActivity(ActivityEntry(wallet = me, kind = kind, direction = direction, amount = amount.toString(),
            counterparty = counterparty, memo = memo, state = ActivityState.SUBMITTED, txid = txid, nullifier = nullifier,
            ref = Settlement.encodeRestore(inputs.map { it.index }, change, cms, if (direction == "self") 0L else null)))
        return PayOutcome(id, nullifier, txid)
    }

    /**
     * Follows a submitted spend (polling the node about every [POLL_MS]) until [Settlement.verdict]
     * settles it, refuses it or loses it, or [SETTLE_TIMEOUT_MS] passes. "In a block — becoming
     * final." goes to [onEvent] once, when the verdict first reads in flight.
     */
    fun awaitSettlement(activityId: Long, nullifier: String, txid: String?, onEvent: (String) -> Unit): SettleResult {
        val deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS
        var unknowns = 0
        var announced = false
        while (true) {
            val seen = runCatching { api.nullifier(nullifier) }.getOrDefault(false)
            val st = txid?.let { runCatching { api.txStatus(it) }.getOrNull() }
            unknowns = if (st?.status == "unknown") unknowns + 1 else 0
            when (Settlement.verdict(seen, st?.status, st?.reason, unknowns)) {
                SettlementVerdict.SETTLED -> {
                    db.updateActivity(activityId, ActivityState.CONFIRMED)
                    runCatching { syncPoolFast() }
                    return SettleResult(true, false, null)
                }
                SettlementVerdict.IN_FLIGHT -> if (!announced) {
                    announced = true
                    onEvent("In a block — becoming final.")
                }
                SettlementVerdict.REFUSED -> return refused(activityId, st?.reason)
                SettlementVerdict.LOST -> {
                    val detail = "The network lost this payment; its notes are free again."
                    restore(activityId, retire = emptyList(), detail)
                    return SettleResult(false, false, detail)
                }
                SettlementVerdict.QUEUED -> Unit
            }
            if (System.currentTimeMillis() > deadline) {
                return SettleResult(false, false, "Not final after ${SETTLE_TIMEOUT_MS / 1000} s; it may still land — check Activity before paying again.")
            }
            Thread.sleep(POLL_MS)
        }
    }

    /**
     * A refused spend: settled after all when every output is in the pool; when the reason says an
     * input of this send was already spent, that note is retired and the rest restored
     * (staleNoteRetired); otherwise every input is restored.
     */
    private fun refused(activityId: Long, reason: String?): SettleResult {
        val row = db.activity(address).firstOrNull { it.id == activityId }
        val r = Settlement.decodeRestore(row?.ref)
        if (r != null) {
            val pool = api.leaves(0).leaves.toHashSet()
            if (Settlement.landedDespiteRefusal(r.outputCms) { it in pool }) {
                db.updateActivity(activityId, ActivityState.CONFIRMED)
                runCatching { syncPoolFast() }
                return SettleResult(true, false, null)
            }
        }
        val notes = db.notes(address)
        val inputs = r?.inputIndices.orEmpty().mapNotNull { i -> notes.firstOrNull { it.index == i } }
        val named = if (Settlement.isAlreadySpent(reason)) {
            Settlement.inputsNamedBy(reason, inputs.map { n -> n.position?.let { SigilCore.noteNullifierV7(keyHandle(), it) }.orEmpty() })
        } else emptyList()
        val stale = named.map { inputs[it] }
        val detail = if (stale.isEmpty()) "The network refused this payment: $reason"
            else "A note was already spent; it has been retired."
        restore(activityId, stale, detail)
        return SettleResult(false, stale.isNotEmpty(), detail)
    }

    /** Undoes a failed send's bookkeeping: inputs live again except [retire], change dropped, row failed. */
    private fun restore(activityId: Long, retire: List<Note>, detail: String) {
        val r = Settlement.decodeRestore(db.activity(address).firstOrNull { it.id == activityId }?.ref)
        r?.inputIndices?.forEach { i -> if (retire.none { it.index == i }) db.markUnspent(address, i) }
        retire.forEach { db.markSpent(address, it.index) }
        r?.changeCommitment?.let { db.deleteNote(address, it) }
        db.updateActivity(activityId, ActivityState.FAILED, detail)
    }

    /** One look at every unsettled row: deposits as in [confirmDeposits], spends by their verdict. */
    fun reconcileUnsettled() {
        settleShields()
        for (row in db.unsettled(address)) {
            if (row.kind == "shield") continue
            val st = row.txid?.let { runCatching { api.txStatus(it) }.getOrNull() }
            val seen = row.nullifier?.let { runCatching { api.nullifier(it) }.getOrNull() } ?: false
            when (Settlement.verdict(seen, st?.status, st?.reason, 0)) {
                SettlementVerdict.SETTLED -> db.updateActivity(row.id, ActivityState.CONFIRMED)
                SettlementVerdict.REFUSED -> refused(row.id, st?.reason)
                else -> Unit
            }
        }
    }

    /** Resolves the payee's keys and retires any note this payment would spend that is already spent. */
    fun warmUpPayment(req: PaymentRequest, amount: BigInteger) {
        recipientKeys(req)
        syncPoolFast()
        chooseInputs(amount + fee())?.forEach { n ->
            if (api.nullifier(SigilCore.noteNullifierV7(keyHandle(), n.position!!))) db.markSpent(address, n.index)
        }
    }

    /** Whether the node has seen [nf]; a failed lookup is tried again until [timeoutMs] has passed. */
    fun nullifierSpent(nf: String, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            try {
                return api.nullifier(nf)
            } catch (e: IOException) {
                if (System.currentTimeMillis() > deadline) throw e
            }
            Thread.sleep(POLL_MS)
        }
    }

    // ── combining notes ──────────────────────────────────────────────────────
    /** Merges the two largest spendable notes (of the largest one's epoch) into one; returns its value, zero when there is nothing to merge. */
    @Synchronized
    fun consolidateOnce(): BigInteger {
        val notes = db.notes(address, onlySpendable = true).filter { it.isV7() }
            .sortedWith(NoteValueDescendingComparator())
        return merge(notes.filter { it.epoch == notes.firstOrNull()?.epoch }.take(2))
    }

    /**
     * One tidy round: in the epoch whose spendable notes hold the most, merges the two smallest
     * when the smaller is below [MIN_NOTE]. True when a merge was sent.
     */
    @Synchronized
    fun tidyOnce(): Boolean {
        val group = db.notes(address, onlySpendable = true).filter { it.isV7() }.groupBy { it.epoch }.values
            .sortedWith(NoteGroupTotalDescendingComparator()).firstOrNull() ?: return false
        val two = group.sortedWith(NoteValueDescendingComparator()).takeLast(2)
        if (two.size < 2 || two[1].value.toBigIntegerOrZero() >= MIN_NOTE) return false
        return merge(two).signum() > 0
    }

    private fun merge(two: List<Note>): BigInteger {
        if (two.size < 2) return BigInteger.ZERO
        val value = two.sumOf { it.value.toBigIntegerOrZero() } - fee()
        if (value.signum() <= 0) return BigInteger.ZERO
        spend(two, myShieldKeys(), value, "", "consolidate", "self", null) { }
        return value
    }

    /**
     * A background pass: settles what it can, scans new leaves, retires notes spent elsewhere and
     * tidies dust. [onStep] gets a line per step; returns how many notes were retired.
     */
    fun backgroundMaintenance(onStep: (String) -> Unit): Int {
        onStep("Checking pending payments…")
        reconcileUnsettled()
        onStep("Looking for new notes…")
        syncPoolFast()
        onStep("Checking notes spent elsewhere…")
        val retired = retireSpentElsewhere()
        if (tidyOnce()) onStep("Combined two small notes")
        return retired
    }

    // ── coins ────────────────────────────────────────────────────────────────
    /** Pays [amount] privately to a fresh bearer key (a key set unlocked from it) and returns the coin. */
    @Synchronized
    fun mintCoin(amount: BigInteger): MintedCoin {
        val tag = CoinTag(CoinTag.newKey(), amount, CoinTag.CHAIN, CoinTag.GEN_V7)
        val keys = withCoin(tag) { SigilCore.shieldKeysV7(it) }
        val inputs = chooseInputs(amount + fee()) ?: throw IllegalStateException("not enough private money ready for this coin")
        val out = spend(inputs, keys, amount, "", "private_send", "out", null) { }
        return MintedCoin(out.activityId, out.nullifier, out.txid, tag, amount)
    }

    /** The nullifier of the note [tag] holds; throws when it is not in the pool yet. */
    fun coinNullifier(tag: CoinTag): String = withCoin(tag) { ch ->
        val note = coinNote(ch, api.leaves(0)) ?: throw IllegalStateException("the coin's note is not in the pool yet")
        SigilCore.noteNullifierV7(ch, note.position!!)
    }

    /** Moves the money of [tag] (less the fee) into this wallet; logged as a "coin_claim" row. */
    fun claimCoin(tag: CoinTag): ClaimOutcome {
        if (!tag.isV7 || tag.network != CoinTag.CHAIN) return ClaimOutcome.NotFound
        return withCoin(tag) { ch ->
            val lv = api.leaves(0)
            val note = coinNote(ch, lv) ?: return@withCoin ClaimOutcome.NotLanded
            val nf = SigilCore.noteNullifierV7(ch, note.position!!)
            if (api.nullifier(nf)) return@withCoin ClaimOutcome.AlreadySpent
            val mine = myShieldKeys()
            val value = note.value.toBigInteger() - fee()
            val send = SigilCore.buildPrivateSendV7(ch, note, JSONArray(lv.leaves).toString(), api.shieldedAnchor().capacity,
                mine.pkShield, mine.pkEncrypt, value.toString(), "")
            val txid = api.sendPrivate(send.body)
            val cms = send.body.getJSONArray("cm_outs").let { a -> (0 until a.length()).map { a.getString(it) } }
            db.logActivity(ActivityEntry(wallet = address, kind = "coin_claim", direction = "in", amount = value.toString(),
                state = ActivityState.SUBMITTED, txid = txid, nullifier = nf,
                ref = Settlement.encodeRestore(emptyList(), null, cms, 0L)))
            ClaimOutcome.Claimed(txid)
        }
    }

    /** The largest located note the coin key [ch] opens in the pool. */
    private fun coinNote(ch: Long, lv: SigilApi.Leaves): SigilCore.WalletNote? =
        SigilCore.scanPoolV7(ch, emptyList(), lv.ciphertexts, lv.leaves)
            .filter { it.position != null }.maxByOrNull { it.value.toBigInteger() }

    /** Runs [block] with the coin's key set unlocked, locking it after. */
    private inline fun <T> withCoin(tag: CoinTag, block: (Long) -> T): T {
        val ch = SigilCore.unlock(tag.key)
        try { return block(ch) } finally { SigilCore.lock(ch) }
    }

    companion object {
        /** The smallest note worth making: 0.01 coin. */
        val MIN_NOTE: BigInteger = BigInteger.valueOf(100_000_000L)
        private const val MAX_DEPOSIT_NOTES = 4
        private const val POLL_MS = 400L
        private const val SETTLE_TIMEOUT_MS = 60_000L
        private const val META_POOL_SYNCED = "pool_synced"
    }
}

const val META_NETWORK = "network"
const val META_V7_EPOCH = "v7_epoch"

/**
 * A v7 note: its commitment carries the `v7:` or `recv7:` marker.
 */
fun Note.isV7(): Boolean = commitment.startsWith("v7:") || commitment.startsWith("recv7:")

/**
 * A note this wallet received: its commitment carries the `recv:` or
 * `recv7:` marker.
 */
fun Note.isReceived(): Boolean = commitment.startsWith("recv:") || commitment.startsWith("recv7:")

/**
 * The blinding a received note's `recv7:<blinding>` or `recv:<blinding>`
 * commitment carries. Null for any other note.
 */
fun Note.receivedBlinding(): String? = when {
    // "recv7:" never starts with "recv:", so the two branches cannot overlap. For example,
    // "recv7:ab12" gives "ab12".
    commitment.startsWith("recv7:") -> commitment.removePrefix("recv7:")
    commitment.startsWith("recv:") -> commitment.removePrefix("recv:")
    else -> null
}

/** The commitment with its `v7:` marker stripped. */
fun Note.bareCommitment(): String = commitment.removePrefix("v7:")

/** 16 hex digits followed by 48 zeros. */
val V1_SHAPED = Regex("^[0-9a-fA-F]{16}0{48}$")
