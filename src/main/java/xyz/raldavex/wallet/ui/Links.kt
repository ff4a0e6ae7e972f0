/*
 * Compose screens for sending SIGIL as a shareable link and for handling links afterwards, with
 * all state kept in WalletViewModel and only read here through its flows. SendLinkDialog follows
 * the view model's coin state. Entry or Failed offers the amount form and mintCoin. Minting and
 * Settling show a spinner. Ready offers sharing through shareLink and then linkShared. LinkShared
 * offers Done, which resets the coin. LinksSection reads the purse, runs checkLinks once, claims
 * links from the clipboard and lists outgoing link coins with a take-back action.
 */
package xyz.raldavex.wallet.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.WalletViewModel.CoinState
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.PurseCoin
import xyz.raldavex.wallet.data.Wallet

/**
 * Sending SIGIL as a link: mint a coin, share its link through any app, and
 * whoever opens it first collects the money.
 *
 *  - The link is offered for sharing only after the minted money has settled.
 *  - A link is cash: it has no recipient, and the UI says so.
 */
@Composable
fun SendLinkDialog(vm: WalletViewModel, ui: WalletViewModel.UiState, onDismiss: () -> Unit) {
    val coin by vm.coin.collectAsState()
    val ctx = LocalContext.current
    var amountText by remember { mutableStateOf("") }
    // Keyed on amountText, so the text is parsed again only when it changes; if Amount.parse
    // throws, amount becomes null, which disables the "Make a link" button.
    val amount = remember(amountText) { runCatching { Amount.parse(amountText) }.getOrNull() }
    // A null balance hides the "send up to" hint and skips the upper-bound check on the confirm
    // button, so only a positive amount is required.
    val balance = getBalance(ui)

    // Start from a clean slate each time the dialog opens.
    LaunchedEffect(Unit) { if (coin is CoinState.LinkShared || coin is CoinState.Failed) vm.resetCoin() }

    // Minting and Settling both remove every button and block outside dismissal, so the dialog
    // cannot be closed while the money is being proved or settled.
    val busy = coin is CoinState.Minting || coin is CoinState.Settling
    // Keyed on busy and onDismiss so the lambda passed to onDismissRequest sees the current busy
    // value instead of a stale one captured on first composition.
    val requestDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }

    // In the Ready branch shareLink runs before vm.linkShared, so the state moves to LinkShared
    // only if starting the chooser did not throw.
    AlertDialog(
        onDismissRequest = requestDismiss,
        confirmButton = {
            when (val c = coin) {
                is CoinState.Ready -> Button({ shareLink(ctx, c.coin); vm.linkShared(c.coin) }) { Text("Share…") }
                is CoinState.LinkShared -> Button({ vm.resetCoin(); onDismiss() }) { Text("Done") }
                is CoinState.Minting, is CoinState.Settling -> {}
                else -> Button(
                    onClick = { amount?.let { vm.mintCoin(it) } },
                    enabled = amount != null && amount > BigInteger.ZERO && (balance == null || amount <= balance),
                ) { Text("Make a link") }
            }
        },
        dismissButton = {
            if (!busy && coin !is CoinState.Ready && coin !is CoinState.LinkShared) {
                // Cancel appears only in the entry or failed form, because Ready and LinkShared
                // have their own confirm actions.
                TextButton(onDismiss) { Text("Cancel") }
            }
        },
        title = { Text("Send as a link") },
        text = {
            Column {
                // The else branch covers the idle state and Failed, and so does any other coin
                // state, so each of these ends up on the amount form.
                when (val c = coin) {
                    is CoinState.Minting -> LinkBusy(
                        "Preparing ${Amount.format(c.amount)} SIGIL…",
                        "Proving the private payment that loads the link.",
                    )
                    is CoinState.Settling -> LinkBusy(
                        "Waiting for the chain…",
                        "The link is shared only once its money has landed — a link to money that is not there yet would look real and be worth nothing. A few seconds.",
                    )
                    is CoinState.Ready -> Text(
                        "${Amount.format(c.coin.amount)} SIGIL is loaded. Choose who gets it — any chat app works.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    is CoinState.LinkShared -> Text(
                        "Sent. ${Amount.format(c.coin.amount)} SIGIL is waiting in the link. You will get a notice when it is collected, and until then you can take it back under More → Coins.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    else -> {
                        (c as? CoinState.Failed)?.let {
                            // The failure reason is shown above the form, and amountText survives
                            // because it is remembered, so the user can retry with the same
                            // amount.
                            Text(it.reason, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.height(8.dp))
                        }
                        Text(
                            "Anyone you send it to can collect it with one tap, even if they install the wallet first. If nobody does, you can take it back.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The input keeps only digits and dots, then cuts to 14 characters. For
                        // example, "1,5 abc" becomes "15". Text that still fails to parse leaves
                        // amount null.
                        OutlinedTextField(
                            value = amountText,
                            onValueChange = { amountText = it.filter { ch -> ch.isDigit() || ch == '.' }.take(14) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Amount (SIGIL)") },
                            supportingText = { balance?.let { Text("You can send up to ${Amount.format(it, 4)} SIGIL in one link.") } },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "⚠ A link is cash: whoever opens it first has the money. Send it in a private chat.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Builds a plain-text message from the formatted amount and the coin tag's link, then hands it to
 * the system share sheet. It does not touch view-model state; the caller records the share.
 */
fun shareLink(ctx: Context, coin: Wallet.MintedCoin) {
    val amount = Amount.format(coin.amount)
    val link = coin.tag.toLink()
    val body = "I sent you $amount SIGIL. Open this link to collect it with the SIGIL wallet:\n" +
        "$link\n\nWhoever opens it first gets the money, so keep it between us."
    // ACTION_SEND with text/plain lets any app that accepts shared text take the message. The
    // subject extra is only used by apps that read it, such as mail clients.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "$amount SIGIL for you")
        putExtra(Intent.EXTRA_TEXT, body)
    }
    // Wrapping the intent in a chooser shows the picker each time with this title, rather than
    // reusing a default app.
    ctx.startActivity(Intent.createChooser(send, "Send $amount SIGIL as a link"))
}

/**
 * Spinner row with a title and a muted detail line, used by the dialog for both the Minting and
 * Settling states.
 */
@Composable
private fun LinkBusy(title: String, detail: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Taking a link from the clipboard, and the links this wallet sent that may
 * still be waiting to be collected or taken back.
 */
@Composable
fun LinksSection(vm: WalletViewModel) {
    val purse by vm.purse.collectAsState()
    val clipboard = LocalClipboardManager.current
    var note by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so checkLinks(true) runs once when the section enters composition and does
    // not run again on recomposition.
    LaunchedEffect(Unit) { vm.checkLinks(true) }

    // Keeps outgoing coins that are marked as links or are still pending, so a pending outgoing
    // coin is listed even without the "link" counterparty. At most the first 12 are kept, in purse
    // order.
    val waiting = purse
        .filter { it.direction == PurseCoin.OUT && (it.counterparty == "link" || it.status == PurseCoin.PENDING) }
        .take(12)

    Spacer(Modifier.height(18.dp))
    // The clipboard text may be null and is passed on as is. A true result from claimFromText
    // clears the note, and a false result sets the error note, which stays until the next tap.
    OutlinedButton(
        onClick = {
            note = if (vm.claimFromText(clipboard.getText()?.text)) null
            else "No SIGIL link on the clipboard. Copy the whole message with the link, then tap again."
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Take a link from the clipboard") }
    note?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }

    // Returning early after the claim button leaves out the "Links you sent" heading when nothing
    // is waiting.
    if (waiting.isEmpty()) return
    Spacer(Modifier.height(16.dp))
    Text("Links you sent", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(6.dp))
    for (sent in waiting) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // A coin with no amount shows "?" in place of the number.
                    Text(
                        "${sent.amount?.let { a -> Amount.format(a, 4) } ?: "?"} SIGIL",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Known statuses map to short labels, and any other status string is shown as
                    // is.
                    val detail = when (sent.status) {
                        PurseCoin.GIVEN -> "Waiting to be collected"
                        PurseCoin.PENDING -> "Not seen to settle — take it back to be sure"
                        PurseCoin.CLAIMED -> "Taken back"
                        PurseCoin.SPENT_ELSEWHERE -> "✓ Collected"
                        else -> sent.status
                    }
                    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Take back is offered only for GIVEN and PENDING coins, while CLAIMED and
                // SPENT_ELSEWHERE rows are shown for information only.
                if (sent.status == PurseCoin.GIVEN || sent.status == PurseCoin.PENDING) {
                    TextButton({ vm.takeBack(sent) }) { Text("Take back") }
                }
            }
        }
    }
}
