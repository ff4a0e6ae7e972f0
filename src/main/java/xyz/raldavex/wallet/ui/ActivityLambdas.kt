/*
 * Supplies the placeholder shown in the payments list when there is nothing to list. It is a
 * composable lambda whose receiver is LazyItemScope, so it can be passed straight to a lazy list's
 * item content: a spacer, a centred title, a smaller gap and a muted centred explanation.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Being a top-level val, one lambda instance is shared by every caller. The muted onSurfaceVariant
 * colour and bodySmall style keep the explanation visually below the titleMedium heading.
 */
internal val EmptyPaymentsContent: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(18.dp))
    Text("No payments yet",
        Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleMedium,
        textAlign = TextAlign.Center)
    Spacer(Modifier.height(6.dp))
    Text("Payments you make and receive appear here. This log lives on this phone — " +
        "a private chain cannot tell you your own history.",
        Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center)
}
