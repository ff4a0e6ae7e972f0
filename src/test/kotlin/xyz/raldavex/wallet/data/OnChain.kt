package xyz.raldavex.wallet.data

import java.math.BigInteger
import java.util.UUID
import keystore.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment
import xyz.raldavex.wallet.stubs.NodeStandIn

/** The node stand-in every test class shares: one block every 250 ms. */
internal fun startNode() {
    AndroidKeyStoreStandIn.install()
    NodeStandIn.start(tickMs = 250)
}

/** A fresh phrase: the chain state outlives each test, so every wallet is new. */
internal fun newPhrase(): String = List(12) { UUID.randomUUID().toString().take(6) }.joinToString(" ")

private val opened = mutableListOf<Wallet>()

/** A wallet on this app, closed by [closeWallets]. */
internal fun wallet(): Wallet = Wallet(RuntimeEnvironment.getApplication()).also { opened += it }

/** Closes the databases of the wallets this test made. */
internal fun closeWallets() = opened.forEach { it.db.close() }.also { opened.clear() }

/** A new wallet open on this app, its public balance funded with [coins]. */
internal fun newWallet(coins: Long = 0): Wallet {
    startNode()
    return wallet().apply {
        createOrImport(newPhrase(), null)
        if (coins > 0) NodeStandIn.fund(address, Amount.ONE_COIN * coins.toBigInteger(), BigInteger.ZERO)
    }
}

/** [coins] made private in [notes] notes, landed and located. */
internal fun Wallet.shielded(coins: Long, notes: Int): Wallet = apply {
    makePrivate(Amount.ONE_COIN * coins.toBigInteger(), Amount.ONE_COIN * coins.toBigInteger() / notes.toBigInteger(), notes) { _, _, _ -> }.getOrThrow()
    confirmDeposits(10_000)
}

/** Amounts in hundredths of a coin. */
internal fun cents(n: Long): BigInteger = Amount.ONE_COIN * n.toBigInteger() / 100.toBigInteger()

internal val FEE: BigInteger = BigInteger.valueOf(1000)
