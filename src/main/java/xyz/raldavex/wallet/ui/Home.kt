/*
 * Builds the Balance screen as one lazy list: notices, an optional warning about the phrase, the
 * balance card, the action buttons, the maintenance line and up to twenty recent payments. All
 * data comes from the passed `UiState`. The only local state is the flag that opens the
 * link-sending dialog. Pay and Receive are handed to the caller through callbacks, while
 * dismissing a notice and looking up labels go straight to the view model.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.BigInteger
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.data.ActivityEntry
import xyz.raldavex.wallet.data.Amount

/**
 * Balance: the private, public and USDS balances, PAY / RECEIVE / SEND AS A LINK, the recent
 * payments and the background maintenance's line.
 */
@Composable
fun HomeScreen(vm: WalletViewModel, ui: WalletViewModel.UiState, onPay: () -> Unit, onReceive: () -> Unit) {
    // A plain `remember`, so this flag is lost if the screen leaves composition. The dialog then
    // starts closed again.
    var sendLink by remember { mutableStateOf(false) }
    // Keeps only the entries with kind "private_send" or "receive", then takes the first 20 in the
    // order `ui.activity` gives them.
    val payments = ui.activity.filter { it.kind == "private_send" || it.kind == "receive" }.take(20)

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)) {
        // The error and the message can both be shown at once, and dismissing either one calls the
        // same `clearNotice`.
        ui.error?.let { item { Banner(it, error = true, onDismiss = vm::clearNotice); Spacer(Modifier.height(10.dp)) } }
        ui.message?.let { item { Banner(it, error = false, onDismiss = vm::clearNotice); Spacer(Modifier.height(10.dp)) } }
        if (ui.shortPhrase) {
            item {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    HomeWarningText()
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        item { BalanceCard(ui) }
        item {
            Spacer(Modifier.height(16.dp))
            Row {
                // Equal weights split the row evenly between Pay and Receive, with the 10.dp
                // spacer between them.
                Button(onPay, Modifier.weight(1f).height(54.dp), content = PayButtonContent)
                Spacer(Modifier.width(10.dp))
                Button(onReceive, Modifier.weight(1f).height(54.dp), content = ReceiveButtonContent)
            }
            Spacer(Modifier.height(10.dp))
            OutlinedButton({ sendLink = true }, Modifier.fillMaxWidth().height(48.dp), content = SendAsLinkButtonContent)
        }
        // The maintenance line appears only while `ui.line` is non-null.
        ui.line?.let {
            item {
                Text(
                    it,
                    Modifier.padding(top = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item { SectionTitle("Recent payments", Modifier.padding(top = 14.dp)) }
        if (payments.isEmpty()) {
            item(content = EmptyPaymentsContent)
        } else {
            // Rows are keyed by `id`, and keys in a lazy list must be unique. A payment with no
            // counterparty is looked up as the empty string.
            items(payments, key = { it.id }) { PaymentRow(it, vm.labelFor(it.counterparty.orEmpty())) }
        }
    }

    // The dialog is composed outside the list, and its dismiss callback clears the flag to close
    // it.
    if (sendLink) SendLinkDialog(vm, ui) { sendLink = false }
}

@Composable
private fun BalanceCard(ui: WalletViewModel.UiState) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Column(Modifier.padding(18.dp)) {
            Text("Private", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            // An unknown balance shows "—" rather than zero.
            Text(
                ui.shielded?.let { "${Amount.formatGrouped(it)} SIGIL" } ?: "—",
                style = MaterialTheme.typography.headlineMedium.merge(MonoStyle),
            )
            // Settling money is shown only when it is above zero, so null, zero and negative
            // values hide the line.
            ui.settling?.takeIf { it.signum() > 0 }?.let {
                Text(
                    "${Amount.format(it, 4)} SIGIL settling",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(14.dp))
            Row {
                Column(Modifier.weight(1f)) {
                    Text("Public", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    Text(
                        ui.publicBalance?.let { "${Amount.formatGrouped(it)} SIGIL" } ?: "—",
                        style = MaterialTheme.typography.titleMedium.merge(MonoStyle),
                    )
                }
                Column(Modifier.weight(1f)) {
                    Text("USDS", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    // The pair holds an integer value and its decimal count. For example,
                    // (1234500, 6) gives 1.2345 and (1000000, 6) gives 1. `toPlainString` keeps
                    // (100, 0) as "100" where `stripTrailingZeros` alone would print 1E+2.
                    Text(
                        ui.usds?.let { (v, d) -> BigDecimal(v).movePointLeft(d).stripTrailingZeros().toPlainString() } ?: "—",
                        style = MaterialTheme.typography.titleMedium.merge(MonoStyle),
                    )
                }
            }
            // The "live" marker is shown only while `ui.up` is true.
            if (ui.up) {
                Spacer(Modifier.height(8.dp))
                Text("● live", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun PaymentRow(entry: ActivityEntry, label: String?) {
    // Only the direction "in" counts as received, and any other value, null included, is drawn as
    // a payment out.
    val incoming = entry.direction == "in"
    ListItem(
        headlineContent = {
            Text(if (incoming) "Received" else "Paid ${label ?: entry.counterparty?.shortAddress() ?: "someone"}")
        },
        supportingContent = { StatePill(entry.state) },
        trailingContent = {
            Text(
                "${if (incoming) "+" else "−"}${Amount.format(entry.amount, 4)}",
                style = MaterialTheme.typography.titleMedium.merge(MonoStyle),
            )
        },
    )
    // A divider follows every row, the last one included.
    HorizontalDivider()
}

/** The most one private spend can carry now (the Pay screen's cap on one payment), or null while it is not known. */
fun getBalance(ui: WalletViewModel.UiState): BigInteger? = ui.ceiling
