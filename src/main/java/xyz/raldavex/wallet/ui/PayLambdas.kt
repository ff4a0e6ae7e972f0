/*
 * Each member is a composable lambda stored as a val on a singleton object, so each call site
 * reuses one lambda instance and no new one is built per recomposition. Members with a RowScope
 * receiver fit row-based content slots such as a button's, and the receiverless ones fit label,
 * icon, suffix or title slots.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Button, field and dialog contents of the Pay flow.
internal object PayLambdas {

    internal val allowCameraButtonContent: @Composable RowScope.() -> Unit = {
        Text("Allow camera")
    }

    internal val codeFieldLabel: @Composable () -> Unit = {
        Text("Paste a payment code or address")
    }

    /**
     * The icon stands alone, so its content description is the only text accessibility services
     * can read for it.
     */
    internal val continueIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowForward, "Continue")
    }

    /**
     * The null description marks the icon as decorative, since the adjacent "Paste" text already
     * names the action; the 18dp icon and 6dp gap set the spacing.
     */
    internal val pasteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentPaste, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Paste")
    }

    /**
     * Uses the same 18dp icon and 6dp gap as the paste button so the two read as a matched pair.
     */
    internal val contactsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.People, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Contacts")
    }

    // Renders nothing.
    internal val emptyConfirmButton: @Composable () -> Unit = {
    }

    internal val amountLabel: @Composable () -> Unit = {
        Text("Amount")
    }

    internal val sigilSuffix: @Composable () -> Unit = {
        Text("SIGIL")
    }

    /**
     * Sets titleMedium explicitly; the other contents here take the surrounding text style.
     */
    internal val payButtonContent: @Composable RowScope.() -> Unit = {
        Text("Pay", style = MaterialTheme.typography.titleMedium)
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The escape renders an em dash.
     */
    internal val closeKeepsGoingButtonContent: @Composable RowScope.() -> Unit = {
        Text("Close \u2014 it keeps going")
    }

    internal val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val payContactTitle: @Composable () -> Unit = {
        Text("Pay a contact")
    }
}
