/*
 * Holds a shared "OK" label in RowScope form, for use as button content.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OkButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
}
