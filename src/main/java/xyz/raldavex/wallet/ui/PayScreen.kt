/*
 * Runs a payment from entry to final receipt. PayScreen shows the live receipt while the view
 * model has one and the entry form otherwise. PayForm keeps its own code, chosen request and
 * amount text. A null chosen request shows the entry inputs, and a set one shows the review card
 * with amount and Pay. A proposal from the view model resets that local state, and Pay goes
 * straight to the view model or first through a PIN dialog. ReceiptView marks each PayStep as
 * done, active or pending and picks the close label from the receipt's state.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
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
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.WalletViewModel.PayStep
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.PaymentRequest

/**
 * Pay: paste a payment code or address or pick a contact, review it with the amount, approve
 * (with the PIN when it guards payments), then the live receipt through its steps to final.
 */
@Composable
fun PayScreen(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    // A non-null receipt replaces the form entirely, so the form's local state is dropped until it
    // closes.
    val receipt by vm.receipt.collectAsState()
    Box(Modifier.fillMaxSize()) {
        val r = receipt
        if (r != null) ReceiptView(vm, r) else PayForm(vm, ui)
        ui.busy?.let { BusyOverlay(it) }
    }
}

@Composable
private fun PayForm(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    // Read on Paste taps only, never while typing.
    val clipboard = LocalClipboardManager.current
    // A request opened from outside starts the form over, already under review.
    var code by remember(ui.proposal) { mutableStateOf(ui.proposal?.toUri().orEmpty()) }
    // Keyed on the proposal, so a new proposal from outside replaces whatever request the user had
    // picked.
    var chosen by remember(ui.proposal) { mutableStateOf(ui.proposal) }
    // Keyed on chosen: picking a request refills the amount from it, and a request without an
    // amount leaves the field empty.
    var amountText by remember(chosen) { mutableStateOf(chosen?.amount?.let { Amount.format(it) }.orEmpty()) }
    var pickContact by remember { mutableStateOf(false) }
    var askPin by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the field text. It is null when the text is neither a
    // payment code nor an address.
    val parsed = PaymentRequest.parse(code)
    val amount = Amount.parse(amountText)
    val ceiling = ui.ceiling
    // Positive and within the ceiling when one is known. With a ceiling of 5, an amount of 6 is
    // not payable, and with no ceiling any positive amount is.
    val payable = amount != null && amount > BigInteger.ZERO && (ceiling == null || amount <= ceiling)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(18.dp))
        Text("Pay", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        ui.error?.let {
            Banner(it, error = true, onDismiss = vm::clearNotice)
            Spacer(Modifier.height(12.dp))
        }
        // Copied into a local so the branch below can use it as non-null.
        val req = chosen
        if (req == null) {
            // The error appears only for non-blank text that does not parse, so an empty field
            // shows none.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                modifier = Modifier.fillMaxWidth(),
                label = PayLambdas.codeFieldLabel,
                trailingIcon = { IconButton({ chosen = parsed }, enabled = parsed != null, content = PayLambdas.continueIcon) },
                isError = code.isNotBlank() && parsed == null,
                supportingText = if (code.isNotBlank() && parsed == null) ({ Text("This is not a payment code or an address.") }) else null,
                minLines = 2,
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The clipboard text is trimmed. If it parses, the form goes straight to review;
                // if not, the field shows the parse error.
                OutlinedButton({
                    code = clipboard.getText()?.text.orEmpty().trim()
                    chosen = PaymentRequest.parse(code)
                }, content = PayLambdas.pasteButtonContent)
                // Disabled when there are no contacts, so the dialog is never opened empty.
                OutlinedButton({ pickContact = true }, enabled = ui.contacts.isNotEmpty(), content = PayLambdas.contactsButtonContent)
            }
            Spacer(Modifier.height(10.dp))
            // A scanned code follows the same path as Paste.
            ScanCode { code = it; chosen = PaymentRequest.parse(it) }
        } else {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                Column(Modifier.padding(16.dp)) {
                    Text("To", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    // The name comes from the request's own label, then a saved contact, then the
                    // short address.
                    Text(req.label ?: vm.labelFor(req.address) ?: req.address.shortAddress(), style = MaterialTheme.typography.titleMedium)
                    Text(req.address.shortAddress(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.merge(MonoStyle))
                    req.message?.let { Text("“$it”", style = MaterialTheme.typography.bodyMedium) }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Marked as an error only when the amount parses but is not payable. Unparseable text
            // shows no error, and Pay stays disabled.
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it },
                modifier = Modifier.fillMaxWidth(),
                label = PayLambdas.amountLabel,
                suffix = PayLambdas.sigilSuffix,
                isError = amount != null && !payable,
                supportingText = ceiling?.let { { Text("You can send up to ${Amount.format(it, 4)} SIGIL in one payment.") } },
                singleLine = true,
            )
            // Prepares the payment while the amount is looked over, so the tap goes faster.
            LaunchedEffect(req, amount) { if (payable) vm.warmUp(req, amount!!) }
            Spacer(Modifier.height(16.dp))
            // With a PIN guarding payments, the tap only opens the dialog. The amount!! holds
            // because the button is enabled only when the amount is payable.
            Button(
                onClick = { if (ui.pinForPay) askPin = true else vm.pay(req, amount!!, null) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = payable && ui.busy == null,
                content = PayLambdas.payButtonContent,
            )
            // Clearing all three returns to the entry inputs with an empty field.
            TextButton({ chosen = null; code = ""; amountText = "" }, Modifier.fillMaxWidth(), content = PayLambdas.cancelButtonContent)
        }
        Spacer(Modifier.height(30.dp))
    }

    // A contact pick builds a request with only an address, and the amount field empties through
    // its key on chosen.
    if (pickContact) {
        AlertDialog(
            onDismissRequest = { pickContact = false },
            title = PayLambdas.payContactTitle,
            text = {
                Column {
                    for (c in ui.contacts) {
                        ListItem(
                            headlineContent = { Text(c.label) },
                            supportingContent = { Text(c.address.shortAddress(), style = MaterialTheme.typography.bodySmall.merge(MonoStyle)) },
                            modifier = Modifier.clickable {
                                pickContact = false
                                code = c.address
                                chosen = PaymentRequest(address = c.address)
                            },
                        )
                    }
                }
            },
            confirmButton = PayLambdas.emptyConfirmButton,
            dismissButton = { TextButton({ pickContact = false }, content = PayLambdas.cancelButtonContent) },
        )
    }
    // Read again here, so if the review was cancelled the dialog does not show even while askPin
    // is still true.
    val req = chosen
    if (askPin && req != null && amount != null) {
        // The dialog closes before pay is called with the entered PIN.
        PinPromptDialog(onPin = { askPin = false; vm.pay(req, amount, it) }, onDismiss = { askPin = false })
    }
}

@Composable
private fun ReceiptView(vm: WalletViewModel, r: WalletViewModel.Receipt) {
    val final = r.step == PayStep.FINAL
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(18.dp))
        Text(
            "${if (final) "Paid" else "Paying"} ${Amount.format(r.amount)} SIGIL",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "to ${vm.labelFor(r.to) ?: r.to.shortAddress()}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(18.dp))
        for (step in PayStep.entries) {
            // Uses the enum's declaration order. With the step at ACCEPTED, READY, PROOF and
            // ACCEPTED get ticks; with no step, none do.
            val done = r.step != null && step <= r.step
            Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(28.dp)) {
                    when {
                        done -> Text("✓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                        // The spinner goes only on the active step that is not yet done.
                        step == r.active -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        else -> Text("·", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                    }
                }
                Text(
                    stepLabel(step),
                    color = if (done || step == r.active) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // A final receipt shows confirmations. Before that, the current status text shows.
        if (final) {
            r.confirmations?.let {
                // One gives "1 confirmation", and three at height 812 give "3 confirmations ·
                // block 812".
                Text("$it confirmation${if (it == 1L) "" else "s"}" + (r.tipHeight?.let { h -> " · block $h" } ?: ""), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            r.status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
        r.detail?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        r.note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        r.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        r.txid?.let {
            Spacer(Modifier.height(6.dp))
            Text("tx ${it.shortAddress()}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.merge(MonoStyle))
        }
        Spacer(Modifier.height(22.dp))
        // An error wins over the final state, so a failed receipt always offers Close.
        val close = when {
            r.error != null -> PayLambdas.closeButtonContent
            final -> PayLambdas.doneButtonContent
            else -> PayLambdas.closeKeepsGoingButtonContent
        }
        // All three labels call closeReceipt, which brings the form back.
        Button(vm::closeReceipt, Modifier.fillMaxWidth().height(50.dp), content = close)
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * The when lists every PayStep without an else, so a new step does not compile until it has a
 * label.
 */
private fun stepLabel(step: PayStep): String = when (step) {
    PayStep.READY -> "Payment prepared"
    PayStep.PROOF -> "Private proof made"
    PayStep.ACCEPTED -> "Accepted by the node"
    PayStep.IN_BLOCK -> "In a block"
    PayStep.FINAL -> "Final"
}
