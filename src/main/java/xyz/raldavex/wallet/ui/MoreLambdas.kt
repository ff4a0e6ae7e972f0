/*
 * Supplies fixed slot content for the More screen's buttons, dialogs and text fields as composable
 * lambda values, so callers pass a val rather than writing a lambda inline. There are two shapes:
 * RowScope receivers for button content, whose children sit in one row, and plain no-argument
 * lambdas for titles, dialog texts and field labels. Nothing here holds state. The texts are
 * hard-coded English literals, not string resources.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared button labels, dialog titles and texts used by the More screen. Each val holds one
// instance, never a new lambda, so Compose sees the slot argument as unchanged between recompositions.
object MoreLambdas {

    /**
     * The icon has a null content description because the "Add" text beside it already names the
     * action, so accessibility services read only the word. The 18 dp icon and 6 dp spacer rely on
     * the RowScope receiver to sit in line with the text.
     */
    internal val addContactButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Add",
        )
    }

    internal val rescanButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Rescan for my notes",
        )
    }

    internal val showPhraseButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Show my recovery phrase",
        )
    }

    /**
     * The wording names the phone, because removal affects only this device and not the funds.
     */
    internal val removeWalletButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove this wallet from the phone",
        )
    }

    /**
     * This is a plain lambda rather than a RowScope one because it fills a dialog's title slot,
     * not a button.
     */
    internal val phraseDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Your recovery phrase",
        )
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    internal val removeWalletDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Remove this wallet?",
        )
    }

    /**
     * This warning is the only place the twelve-word phrase is named as the sole way back in. If
     * the removal flow changes, this text should stay accurate.
     */
    internal val removeWalletDialogText: @Composable () -> Unit = {
        Text(
            text = "This deletes the encrypted phrase and this phone's payment history. Your money is on the chain and is not affected — but the ONLY way back in is your twelve words. If you do not have them written down, stop now.",
        )
    }

    internal val confirmRemoveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
        )
    }

    internal val keepWalletButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Keep it",
        )
    }

    /**
     * The add-contact dialog uses this title together with nameLabel, addressLabel, addressHint,
     * saveButtonContent and cancelButtonContent below.
     */
    internal val addContactDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Add a contact",
        )
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text(
            text = "Name",
        )
    }

    internal val addressLabel: @Composable () -> Unit = {
        Text(
            text = "Address",
        )
    }

    /**
     * The hint only describes the expected address format. Nothing in this lambda checks the
     * input.
     */
    internal val addressHint: @Composable () -> Unit = {
        Text(
            text = "64 hexadecimal characters",
        )
    }

    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save",
        )
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    /**
     * Eco, Full power and Turbo are the three labels of one choice; each is a separate val so each
     * option's slot stays stable.
     */
    internal val ecoLabel: @Composable () -> Unit = {
        Text(
            text = "Eco",
        )
    }

    internal val fullPowerLabel: @Composable () -> Unit = {
        Text(
            text = "Full power",
        )
    }

    internal val turboLabel: @Composable () -> Unit = {
        Text(
            text = "Turbo",
        )
    }

    internal val stopMiningButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Stop mining",
        )
    }

    internal val startMiningButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Start mining",
        )
    }

    internal val setPinButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Set a PIN",
        )
    }

    internal val changePinButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Change PIN",
        )
    }

    /**
     * This has the same text as confirmRemoveButtonContent but its own val, so the PIN button can
     * be reworded without touching the wallet dialog.
     */
    internal val removePinButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
        )
    }

    internal val lockNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Lock now",
        )
    }

    internal val copyButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy",
        )
    }

    internal val checkAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Check again",
        )
    }

    internal val openSettingButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Open the setting",
        )
    }

    internal val tryAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try again",
        )
    }

    /**
     * Like every entry above, this is declared internal, so it is visible only within this module.
     */
    internal val checkUpdatesButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Check for updates",
        )
    }
}
