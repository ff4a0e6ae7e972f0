package xyz.raldavex.wallet

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.util.UUID
import keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.raldavex.wallet.stubs.NodeStandIn

private var last: ActivityController<MainActivity>? = null

/** Starts MainActivity with the stand-ins as the launcher does, or with [intent]. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    AndroidKeyStoreStandIn.install()
    NodeStandIn.start(tickMs = 250)
    // Each test has a new Application, but the view model factory keeps the first one in a static.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    // The last test's activity ends, and its model's work with it.
    last?.runCatching { pause().stop().destroy() }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { last = it }
}

val MainActivity.model get() = ViewModelProvider(this)[WalletViewModel::class.java]

/** Twelve words no other test uses. */
fun freshPhrase() = List(12) { UUID.randomUUID().toString().take(8) }.joinToString(" ")

fun ComposeTestRule.await(ms: Long = 60_000, ok: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); ok() }

fun ComposeTestRule.seen(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.awaitText(text: String, ms: Long = 60_000) = await(ms) { seen(text) }

/** Taps the first button of [text] (not a tab), scrolled into view when it sits in a scrolling column. */
fun ComposeTestRule.tap(text: String) {
    val node = onAllNodes(hasText(text) and hasClickAction() and !isSelectable()).onFirst()
    if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
    node.performClick()
}

fun ComposeTestRule.tab(label: String) = onNode(hasText(label) and isSelectable()).performClick()

fun ComposeTestRule.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

/** Opens the wallet of [phrase] in the app's model, once the start has found none, and waits for the Balance tab. */
fun ComposeTestRule.openWallet(a: MainActivity, phrase: String = freshPhrase()): WalletViewModel {
    val vm = a.model
    awaitText("Create a new wallet")
    vm.openWallet(phrase)
    awaitText("Private")
    return vm
}
