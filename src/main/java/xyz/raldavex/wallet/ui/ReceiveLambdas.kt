/*
 * Holds Compose content lambdas for the receive screen. Three button bodies pair an 18 dp icon
 * with a spaced label, and the rest supply label and suffix content for the amount and memo
 * fields.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("unused")
object ReceiveLambdas {
    /**
     * The icon has a null content description, so accessibility services read only the label text.
     */
    internal val copyCodeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Copy payment code")
    }

    internal val shareCodeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Share code")
    }

    internal val copyAddressButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Copy address")
    }

    /**
     * Takes no receiver, matching a text field's label slot rather than a button row.
     */
    internal val amountLabel: @Composable () -> Unit = {
        Text(text = "Amount (optional)")
    }

    /**
     * A plain Text with no styling, so it picks up the surrounding slot's text style.
     */
    internal val sigilSuffix: @Composable () -> Unit = {
        Text(text = "SIGIL")
    }

    internal val memoLabel: @Composable () -> Unit = {
        Text(text = "What it's for (optional)")
    }
}
