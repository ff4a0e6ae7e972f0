/*
 * Holds fixed-text composable lambdas in one object, so callers pass the same lambda instance each
 * time instead of building a new one on every recomposition. Each label is a RowScope extension,
 * the shape of a Material3 button content slot, while the titles take no receiver.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button and title contents shared by the nearby and link screens.
object NearbyAndLinkLambdas {
    /**
     * Emits only text; styling, padding and click handling come from the button that receives this
     * lambda.
     */
    internal val beVisibleLabel: @Composable RowScope.() -> Unit = { Text("Be visible") }

    internal val findPhoneLabel: @Composable RowScope.() -> Unit = { Text("Find a phone") }

    internal val backLabel: @Composable RowScope.() -> Unit = { Text("Back") }

    internal val claimLabel: @Composable RowScope.() -> Unit = { Text("Claim") }

    internal val openPaymentRequestLabel: @Composable RowScope.() -> Unit = { Text("Open their payment request") }

    internal val disconnectLabel: @Composable RowScope.() -> Unit = { Text("Disconnect") }

    internal val stopLabel: @Composable RowScope.() -> Unit = { Text("Stop") }

    internal val shareLinkLabel: @Composable RowScope.() -> Unit = { Text("Share link") }

    internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    internal val createLinkLabel: @Composable RowScope.() -> Unit = { Text("Create link") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Titles have no RowScope receiver, so they fit slots that expect a plain composable.
     */
    internal val sendAsLinkTitle: @Composable () -> Unit = { Text("Send money as a link") }

    internal val brandTitle: @Composable () -> Unit = { Text("SIGIL") }

    internal val collectFromClipboardLabel: @Composable RowScope.() -> Unit = { Text("Collect a link from the clipboard") }

    internal val takeBackLabel: @Composable RowScope.() -> Unit = { Text("Take back") }
}
