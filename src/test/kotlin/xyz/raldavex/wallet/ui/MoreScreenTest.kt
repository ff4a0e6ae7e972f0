package xyz.raldavex.wallet.ui

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.math.BigInteger
import java.util.UUID
import keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import xyz.raldavex.wallet.MainActivity
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.composeRule
import xyz.raldavex.wallet.core.SigilCore
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.Diag
import xyz.raldavex.wallet.data.PaymentRequest
import xyz.raldavex.wallet.data.Wallet
import xyz.raldavex.wallet.net.UpdateReceiver
import xyz.raldavex.wallet.stubs.NodeStandIn

/** The More screen's mining, updates, appearance, payment notices and diagnostics, tapped as a person would. */
@RunWith(RobolectricTestRunner::class)
class MoreScreenTest {
    @get:Rule val compose = composeRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Null until open() builds the activity, hence the safe calls in tearDown.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        NodeStandIn.start(tickMs = 250)
    }

    /** Ends the activity and its view model, whose work would otherwise go on into the next test. */
    @After fun tearDown() {
        activity?.pause()?.stop()?.destroy()
    }

    /**
     * Imports twelve random six-character words as a fresh phrase without a PIN key; when coins is
     * above zero, the node funds the new address with that many whole coins.
     */
    private fun wallet(coins: Long = 0) = Wallet(app).apply {
        createOrImport(List(12) { UUID.randomUUID().toString().take(6) }.joinToString(" "), null)
        if (coins > 0) NodeStandIn.fund(address, Amount.ONE_COIN * coins.toBigInteger(), BigInteger.ZERO)
    }

    /** Opens a new wallet in the app on the More tab; returns its view model. */
    private fun open(): WalletViewModel {
        wallet()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = ViewModelProvider(activity!!.get())[WalletViewModel::class.java]
        until { vm.ui.value.stage == WalletViewModel.Stage.READY }
        tap("More")
        return vm
    }

    /**
     * Picks the first clickable node whose text matches exactly; the scroll is tried and its
     * failure ignored, since a node outside a scrollable list cannot be scrolled to.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        .apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Matches substrings, so a prefix such as "Mining: " finds the status line whatever figures
     * follow.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls cond for up to 30 seconds, running the main looper's queued work and letting Compose
     * go idle between checks; on timeout, check throws IllegalStateException.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    @Test fun minesForThisWalletAtTheChosenDutyUntilStopped() {
        val vm = open()
        tap("Full power")
        tap("Start mining")
        // Waits for both the screen's mining status and at least one share that the core reports
        // as accepted.
        until { shown("Mining: ") && SigilCore.mineStats().accepted > 0 }
        val s = SigilCore.mineStats()
        assertEquals(WalletViewModel.MineDuty.FULL.threads to 100, s.threads to s.duty)
        tap("Activity")
        // The Activity tab's braid must list this wallet's own miner with a nonzero hash rate.
        until { vm.braid.value.miners.any { it.isMine && it.hashRate > 0 } }
        tap("More")
        tap("Stop mining")
        until { shown("Stopped: ") }
        assertEquals(false, SigilCore.mineStats().running)
    }

    @Test fun updatesAskForTheInstallSettingThenDownloadAndHandTheApkToTheInstaller() {
        open()
        // With installs not allowed, the app offers the system setting instead of the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        tap("Check for updates")
        until { shown("Version 1.13.9 is available") }
        tap("Open the setting")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap("Check again")
        tap("Download and install 1.13.9")
        until { shown("confirm the update there") }
        // The committed session's outcome goes to UpdateReceiver, which the manifest registers; Robolectric delivers
        // no explicit broadcast to a receiver without an intent filter, so the test hands it over: the user cancelled.
        val outcome = shadowOf(app).broadcastIntents.single { it.component?.className == UpdateReceiver::class.java.name }
        // getReceiverInfo throws if the manifest declares no such receiver, so this line checks
        // that registration before the outcome is delivered by hand.
        app.packageManager.getReceiverInfo(outcome.component!!, 0)
        // STATUS_FAILURE_ABORTED is the outcome that the screen reports as a cancelled install.
        UpdateReceiver().onReceive(app, outcome.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        until { shown("The install was cancelled before it finished.") }
        tap("Try again")
        until { shown("Download and install 1.13.9") }
    }

    @Test fun appearanceIsAppliedAndKept() {
        open()
        tap("Dark")
        tap("Rose")
        // ThemeStore.init runs again before the check, so the chosen settings must come through
        // it, not only through what the taps put on screen.
        ThemeStore.init(app)
        assertEquals(ThemeStore.Settings(ThemeStore.Mode.DARK, ThemeStore.Palette.ROSE), ThemeStore.settings.value)
    }

    @Test fun anIncomingPaymentIsNotifiedWhenTheSettingIsOn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The payer's one funded coin is made private and its deposits confirmed, so it has
        // private money to pay from.
        val payer = wallet(coins = 1).apply { makePrivate(Amount.ONE_COIN, Amount.ONE_COIN, 1) { _, _, _ -> }.getOrThrow(); confirmDeposits(10_000) }
        val vm = open()
        until { vm.ui.value.payable == WalletViewModel.Payable.READY }
        // This is a quarter coin, which the notification title renders as 0.25 SIGIL, with the
        // message carried as the notification's text.
        payer.pay(PaymentRequest(vm.ui.value.address, message = "lunch"), Amount.ONE_COIN / 4.toBigInteger()) {}
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { nm.size() > 0 }
        val n = nm.allNotifications.single()
        assertEquals("Received 0.25 SIGIL" to "lunch", n.extras.getString("android.title") to n.extras.getString("android.text"))
        assertEquals("payments", n.channelId)
    }

    @Test fun diagnosticsShowTheRecentLinesAndCopyThemAll() {
        open()
        repeat(13) { Diag.log("a line to copy") }   // more lines than the twelve on screen
        until { shown("a line to copy") }
        // The log is held while Copy is tapped, so the refresh's lines from IO wait and the whole log at the tap is known.
        synchronized(Diag) {
            tap("Copy")
            // The clipboard must hold the whole dump, not only the lines shown.
            assertEquals(Diag.dump(), app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString())
        }
    }
}
