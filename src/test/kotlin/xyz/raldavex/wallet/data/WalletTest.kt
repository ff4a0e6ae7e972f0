package xyz.raldavex.wallet.data

import java.math.BigInteger
import java.security.SecureRandom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.raldavex.wallet.stubs.NodeStandIn

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @Before fun setUp() = startNode()

    @After fun tearDown() = closeWallets()

    @Test fun createReopenForgetAndImportWithAPin() {
        val phrase = newPhrase()
        val w = wallet()
        assertFalse(w.hasWallet())
        assertFalse(w.unlockStored())
        // Until a wallet is created or unlocked, reading the address throws IllegalStateException,
        // and forget() brings that back.
        assertThrows(IllegalStateException::class.java) { w.address }
        w.createOrImport(phrase, null)
        val address = w.address
        assertTrue(PaymentRequest.isAddress(address))
        assertFalse(w.isPinWrapped())
        wallet().let { assertTrue(it.unlockStored()); assertEquals(address, it.address) }

        w.db.upsertContact("Alice", address)
        w.forget()
        assertFalse(w.hasWallet())
        assertThrows(IllegalStateException::class.java) { w.address }

        val pinKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        w.createOrImport(phrase, pinKey)
        assertEquals(address, w.address)
        // Importing the same phrase gives back the same address, but the contact saved before
        // forget() is gone.
        assertEquals(emptyList<Contact>(), w.db.contacts())
        assertTrue(w.isPinWrapped())
        val reopened = wallet()
        // A PIN-wrapped wallet cannot unlock without its key: the no-argument unlockStored throws
        // PinRequired rather than returning false.
        assertThrows(SecureStore.PinRequired::class.java) { reopened.unlockStored() }
        assertTrue(reopened.unlockStored(pinKey))
        assertEquals(address, reopened.address)
        assertThrows(IllegalArgumentException::class.java) { wallet().createOrImport("  ", null) }
    }

    @Test fun publicAndUsdsBalancesFollowFunding() {
        val w = newWallet()
        assertEquals(BigInteger.ZERO, w.transparentBalance())
        NodeStandIn.fund(w.address, Amount.ONE_COIN, BigInteger.valueOf(2_500_000))
        assertEquals(Amount.ONE_COIN, w.transparentBalance())
        assertEquals(BigInteger.valueOf(2_500_000) to 6, w.usdsBalance())
    }

    @Test fun ensurePublishedRegistersTheShieldKeysOnce() {
        val w = newWallet()
        assertNull(w.api.shieldedAddress(w.address))
        assertTrue(w.ensurePublished())
        assertEquals(w.myShieldKeys(), w.api.shieldedAddress(w.address))
        assertTrue(w.ensurePublished())
        assertEquals(listOf("register"), w.db.activity(w.address).map { it.kind })
    }
}
