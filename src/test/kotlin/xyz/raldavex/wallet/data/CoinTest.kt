/*
 * Drives coin minting and claiming against the node that startNode brings up, and closes each
 * test's wallets afterwards. A shielded wallet mints a coin and its tag is claimed by another
 * wallet or by the minter again. Once each step has settled, the test checks both pools. Every
 * mint and every claim costs one FEE.
 */
package xyz.raldavex.wallet.data

import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoinTest {
    @Before fun setUp() = startNode()

    @After fun tearDown() = closeWallets()

    private fun Wallet.mintLanded(amount: BigInteger): Wallet.MintedCoin = mintCoin(amount).also {
        assertTrue(awaitSettlement(it.activityId, it.nullifier, it.txid) {}.settled)
    }

    /**
     * Requires a Claimed outcome, because any other outcome fails the cast. The claim's own
     * activity row supplies the id and the nullifier to wait on.
     */
    private fun Wallet.claimSettled(tag: CoinTag): Wallet.ClaimOutcome = claimCoin(tag).also { outcome ->
        val row = db.activity(address).first { it.txid == (outcome as Wallet.ClaimOutcome.Claimed).txid }
        assertEquals("coin_claim", row.kind)
        assertTrue(awaitSettlement(row.id, row.nullifier!!, row.txid) {}.settled)
    }

    @Test fun mintThenClaimFromAnotherWalletWhileTheMinterSeesItSpent() {
        val minter = newWallet(coins = 1).shielded(1, 1)
        val claimer = newWallet()
        val fresh = CoinTag(CoinTag.newKey(), cents(5), CoinTag.CHAIN, CoinTag.GEN_V7)
        // A tag with a new key was never minted, so the claim reads NotLanded. The same tag with
        // GEN_V1 reads NotFound instead.
        assertEquals(Wallet.ClaimOutcome.NotLanded, claimer.claimCoin(fresh))
        assertEquals(Wallet.ClaimOutcome.NotFound, claimer.claimCoin(fresh.copy(generation = CoinTag.GEN_V1)))

        val coin = minter.mintLanded(cents(20))
        assertEquals(CoinTag.parse(coin.tag.toUri()), coin.tag)
        val nf = minter.coinNullifier(coin.tag)
        assertFalse(minter.nullifierSpent(nf, 0))

        assertTrue(claimer.claimSettled(coin.tag) is Wallet.ClaimOutcome.Claimed)
        // The claimer gets the 20 cents less the claim's FEE, and the claim is not reported as
        // incoming.
        assertEquals(cents(20) - FEE, claimer.syncPoolFast())
        assertEquals(emptyList<Wallet.Incoming>(), claimer.takeIncoming())
        assertEquals(Wallet.ClaimOutcome.AlreadySpent, newWallet().claimCoin(coin.tag))
        assertTrue(minter.nullifierSpent(nf, 20_000))
        // One coin is 100 cents, so minting 20 cents leaves 80 cents less the mint's FEE.
        assertEquals(cents(80) - FEE, minter.syncPoolFast())
    }

    @Test fun takingBackOnesOwnCoinClaimsItIntoTheMinter() {
        val minter = newWallet(coins = 1).shielded(1, 1)
        val coin = minter.mintLanded(cents(20))
        minter.claimSettled(coin.tag)
        assertEquals(Amount.ONE_COIN - FEE - FEE, minter.syncPoolFast())
    }
}
