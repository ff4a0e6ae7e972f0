/*
 * Holds stored composable lambdas for the home screen. The warning text and three button bodies
 * are shared as values rather than written inline. The button bodies share one layout: a
 * decorative icon, an 8 dp gap, then bold, letter-spaced uppercase text.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The onErrorContainer colour assumes the caller draws this on an errorContainer surface. The 14
 * dp padding sits inside that surface.
 */
internal val HomeWarningText: @Composable () -> Unit = {
    Text("⚠ Short recovery phrase: anyone can guess it. Create a 12-word wallet and move your coins to it.",
        Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodyMedium)
}

/**
 * The icon's contentDescription is null because the text beside it already names the action. Its
 * 20 dp size and the 0.8 sp letter spacing match ReceiveButtonContent, so the two buttons look
 * alike.
 */
internal val PayButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCodeScanner, contentDescription = null, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("PAY", fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
}

internal val ReceiveButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ArrowDownward, contentDescription = null, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("RECEIVE", fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
}

/**
 * Uses the same layout as the PAY and RECEIVE bodies, except that the icon is 18 dp instead of 20
 * dp.
 */
internal val SendAsLinkButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Link, contentDescription = null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("SEND AS A LINK", fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
}
