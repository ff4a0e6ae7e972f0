package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
object `ComposableSingletons$PinKt` {
    /**
     * The button shows only this icon, so "Delete" is the label that accessibility services read
     * out.
     */
    internal val `lambda$-906109193`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Backspace,
            contentDescription = "Delete",
        )
    }

    /**
     * Each lambda here is built once and shared, so callers get the same instance every time.
     */
    internal val `lambda$-659280978`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$-1549072579`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
