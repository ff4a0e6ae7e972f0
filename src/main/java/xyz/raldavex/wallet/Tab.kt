/*
 * Pairs each of five fixed choices with a display label and a filled Material icon vector, both
 * set once when the enum class initializes.
 */
package xyz.raldavex.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each constant's ordinal and the order of values(), so reordering the
 * constants changes both.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    BALANCE("Balance", Icons.Filled.AccountBalanceWallet),
    PAY("Pay", Icons.Filled.QrCodeScanner),
    RECEIVE("Receive", Icons.Filled.ArrowDownward),
    ACTIVITY("Activity", Icons.Filled.History),
    MORE("More", Icons.Filled.MoreHoriz),
}
