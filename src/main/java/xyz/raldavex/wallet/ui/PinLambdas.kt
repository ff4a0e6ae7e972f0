/*
 * Holds reusable Compose content lambdas for the PIN screens: a backspace icon for deleting a
 * digit, and the text shown inside two cancel buttons.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PinLambdas {
    internal val deleteDigitIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "Delete",
        )
    }

    /**
     * Runs with a RowScope receiver, so it fits a Material button's content slot.
     */
    internal val setupCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val promptCancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
