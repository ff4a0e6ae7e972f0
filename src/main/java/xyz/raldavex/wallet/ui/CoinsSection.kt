/*
 * Renders the coin section from two view-model flows: `coin` picks what is shown, and `purse`
 * supplies the entry that Cancel hands back to the wallet. While the state is Minting or Settling,
 * the section shows only a status line. A Ready coin gets Share and Cancel buttons, and any other
 * state, Failed included, gets the amount field and the mint button. The typed text is re-parsed
 * whenever it changes and checked against the spend cap before minting is allowed.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.WalletViewModel.CoinState
import xyz.raldavex.wallet.data.Amount

/**
 * Coins on NFC tags (the More screen's coin section): mint a coin, then hold a tag to the phone.
 * App writes the Ready coin onto the tag that is tapped and only then settles it locally; the coin
 * can go out as a link instead. Cancel takes a Ready coin back into the wallet, so its money is
 * never left on a coin nobody holds.
 */
@Composable
fun CoinsSection(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    val coin by vm.coin.collectAsState()
    val purse by vm.purse.collectAsState()
    val ctx = LocalContext.current
    var amountText by remember { mutableStateOf("") }
    // Keyed on `amountText`, so parsing runs only when the text changes. Any text `Amount.parse`
    // throws on becomes null, which keeps the mint button disabled.
    val amount = remember(amountText) { runCatching { Amount.parse(amountText) }.getOrNull() }
    // A null balance means the cap is not known yet, and the enable check below then skips the
    // upper bound.
    val balance = getBalance(ui)

    // Binding the flow value to `c` lets each branch smart-cast it to its state type.
    when (val c = coin) {
        is CoinState.Minting -> Text("Minting a coin of ${Amount.format(c.amount)} SIGIL…", style = MaterialTheme.typography.bodyMedium)
        is CoinState.Settling -> Text("Waiting for the coin's money to land…", style = MaterialTheme.typography.bodyMedium)
        is CoinState.Ready -> {
            Text(
                "${Amount.format(c.coin.amount)} SIGIL is on the coin. Hold an NFC tag to the back of the phone to write it there.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The link goes out first, and only then is the view model told, with the same
                // coin, that it was shared.
                OutlinedButton({ shareLink(ctx, c.coin); vm.linkShared(c.coin) }, content = ShareAsLinkButtonText)
                TextButton({
                    // Finds the purse entry whose `uri` equals the coin's tag URI. If none
                    // matches, `takeBack` is skipped, but `resetCoin` still runs.
                    purse.firstOrNull { it.uri == c.coin.tag.toUri() }?.let(vm::takeBack)
                    vm.resetCoin()
                }, content = CancelButtonText)
            }
        }
        else -> {
            (c as? CoinState.Failed)?.let {
                // The failure reason sits above the form, so the user can retry straight away.
                Text(it.reason, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Input keeps only digits and dots and is cut to 14 characters, so "1,5a" becomes
            // "15". Extra dots pass this filter, and the parse then decides.
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it.filter { ch -> ch.isDigit() || ch == '.' }.take(14) },
                modifier = Modifier.fillMaxWidth(),
                label = CoinsPerCoinLabel,
                supportingText = CoinsRangeHint,
                singleLine = true,
            )
            // Example: with a cap of 10, typing "12" disables the button and "0" disables it too.
            // It also stays off while `ui.busy` is set.
            FilledTonalButton(
                onClick = { amount?.let(vm::mintCoin) },
                modifier = Modifier.fillMaxWidth(),
                enabled = amount != null && amount > BigInteger.ZERO && (balance == null || amount <= balance) && ui.busy == null,
                content = MintCoinButtonText,
            )
        }
    }
}
