/*
 * Exercises PinLock over a seed that setUp saves without a PIN, and uses Robolectric's clock
 * shadows to move time on. The tests cover a PIN's life from set to removal, the lockout after
 * three wrong tries and how long it lasts after a reboot, and the tenth failure with and without
 * wipeAfterTen. Each new key PinLock hands back is checked by loading the seed with it.
 */
package xyz.raldavex.wallet.data

import android.content.Context
import java.time.Duration
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    private val phrase = "abandon ability able about above absent absorb abstract absurd abuse access accident"
    private lateinit var ctx: Context

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        ctx = RuntimeEnvironment.getApplication()
        SecureStore.saveSeed(ctx, phrase)
    }

    /**
     * Asserts that verifying the given PIN throws T, and returns the exception so its fields can
     * be read.
     */
    private inline fun <reified T : Throwable> wrong(pin: String = "0000"): T =
        assertThrows(T::class.java) { PinLock.verify(ctx, pin) }

    @Test fun setVerifyChangeAndRemoveKeepTheSeedUnderThePin() {
        assertFalse(PinLock.isSet(ctx))
        assertThrows(IllegalArgumentException::class.java) { PinLock.set(ctx, "12a4") }
        val key = PinLock.set(ctx, "1234")
        assertTrue(PinLock.isSet(ctx) && SecureStore.isPinWrapped(ctx))
        assertArrayEquals(key, PinLock.verify(ctx, "1234"))
        assertEquals(phrase, SecureStore.loadSeed(ctx, key))

        val settings = PinLock.Settings(autoLockMs = 5_000, requireForPay = false, wipeAfterTen = true)
        PinLock.updateSettings(ctx, settings)
        val changed = PinLock.change(ctx, key, "5678")
        assertEquals(settings, PinLock.settings(ctx))
        // The settings survive change. With wipeAfterTen on, one wrong try leaves 9 before the
        // wipe, and the old PIN now counts as wrong.
        assertEquals(9, wrong<PinLock.Wrong>("1234").attemptsLeftBeforeWipe)
        assertArrayEquals(changed, PinLock.verify(ctx, "5678"))
        assertEquals(0, PinLock.attempts(ctx))
        assertEquals(phrase, SecureStore.loadSeed(ctx, changed))

        PinLock.remove(ctx, changed)
        assertFalse(PinLock.isSet(ctx) || SecureStore.isPinWrapped(ctx))
        assertNull(PinLock.settings(ctx))
        assertEquals(phrase, SecureStore.loadSeed(ctx))
    }

    @Test fun theThirdWrongPinLocksOutAndLockedTriesDoNotCount() {
        PinLock.set(ctx, "1234")
        // A PIN too short to set still counts as a wrong try. Without wipeAfterTen there is no
        // countdown.
        assertNull(wrong<PinLock.Wrong>("12").attemptsLeftBeforeWipe)
        wrong<PinLock.Wrong>()
        // The third wrong try locks for 30 s. A try during the lock is refused and not counted,
        // even with the right PIN.
        assertEquals(30_000, wrong<PinLock.LockedOut>().remainingMs)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        assertEquals(20_000, PinLock.lockRemainingMs(ctx))
        wrong<PinLock.LockedOut>("1234")
        assertEquals(3, PinLock.attempts(ctx))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        PinLock.verify(ctx, "1234")
        assertEquals(0, PinLock.attempts(ctx))
        assertEquals(0, PinLock.lockRemainingMs(ctx))
    }

    @Test fun aLockoutSavedBeforeARebootLastsNoLongerThanItsDelayFromBoot() {
        PinLock.set(ctx, "1234")
        // After five days on, elapsedRealtime is large when the lock is saved. Resetting the clock
        // makes it count from zero, as after a boot, and the remaining lock must still be at most
        // the 30 s delay.
        ShadowSystemClock.advanceBy(Duration.ofDays(5))
        repeat(2) { wrong<PinLock.Wrong>() }
        wrong<PinLock.LockedOut>()
        // The reboot: elapsedRealtime counts from boot again.
        ShadowPausedSystemClock.reset()
        assertTrue(PinLock.lockRemainingMs(ctx) in 1..30_000)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        PinLock.verify(ctx, "1234")
    }

    /** Nine wrong PINs, an hour apart. */
    private fun nineWrong() = repeat(9) {
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Any Exception passes here, since a wrong try may end in LockedOut rather than Wrong, as
        // the third one does.
        assertThrows(Exception::class.java) { PinLock.verify(ctx, "0000") }
    }

    @Test fun theTenthWrongPinWipesOnlyWhenOptedIn() {
        PinLock.set(ctx, "1234")
        nineWrong()
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Without the opt-in, the tenth failure locks for an hour, 60 × 60_000 ms, and keeps both
        // the PIN and the seed.
        assertEquals(60 * 60_000, wrong<PinLock.LockedOut>().remainingMs)
        assertTrue(PinLock.isSet(ctx) && SecureStore.hasSeed(ctx))

        SecureStore.saveSeed(ctx, phrase)
        PinLock.set(ctx, "1234", PinLock.Settings(wipeAfterTen = true))
        nineWrong()
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        wrong<PinLock.Wiped>()
        assertFalse(PinLock.isSet(ctx) || SecureStore.hasSeed(ctx))
    }
}
