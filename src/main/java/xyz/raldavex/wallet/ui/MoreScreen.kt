/*
 * Lays out the More screen as one scrolling column of sections, then draws whichever dialog its
 * local flags ask for. Each button either calls a WalletViewModel action or sets a remembered
 * flag. The dialogs drawn after the column read those flags and reset them as they act. Everything
 * shown comes from the UiState passed in, so changes reach the screen only through the view model.
 * The mining, update, appearance, notice and diagnostics sections come from MoreSections, and
 * SwitchRow is shared with it.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.PinLock
import xyz.raldavex.wallet.data.Wallet

/**
 * More: contacts, privacy (make private, auto-private, combine and rescan notes), the PIN, mining,
 * updates, appearance, payment notices, diagnostics, coins with the links sent, the recovery phrase and
 * removing the wallet.
 */
@Composable
fun MoreScreen(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    // Dialog and sub-screen flags live here rather than in the view model, so they reset when the
    // screen leaves composition.
    var addContact by remember { mutableStateOf(false) }
    var pinMode by remember { mutableStateOf<PinSetupMode?>(null) }
    var showPhrase by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    var nearby by remember { mutableStateOf(false) }
    // While nearby is true, the nearby screen replaces all of More. The flags above are remembered
    // before this return, so they keep their values, and the callback sets nearby back to false to
    // come back.
    if (nearby) return NearbyScreen(vm, ui) { nearby = false }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(8.dp))
            // Both banners can show at once; dismissing either one calls clearNotice.
            ui.error?.let { Banner(it, error = true, onDismiss = vm::clearNotice) }
            ui.message?.let { Banner(it, error = false, onDismiss = vm::clearNotice) }

            SectionTitle("Contacts")
            if (ui.contacts.isEmpty()) {
                Text("No contacts yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Each contact row deletes by id, so two contacts with the same label are still told
            // apart.
            for (c in ui.contacts) {
                ListItem(
                    headlineContent = { Text(c.label) },
                    supportingContent = { Text(c.address.shortAddress(), style = MaterialTheme.typography.bodySmall.merge(MonoStyle)) },
                    trailingContent = {
                        IconButton({ vm.deleteContact(c.id) }) { Icon(Icons.Default.Delete, contentDescription = "Delete ${c.label}") }
                    },
                )
            }
            OutlinedButton({ addContact = true }, content = MoreLambdas.addContactButtonContent)

            SectionTitle("Privacy", Modifier.padding(top = 10.dp))
            // A null public balance shows as a dash and keeps the button below off.
            val public = ui.publicBalance
            Text(
                "Public balance: ${public?.let { Amount.format(it, 4) } ?: "—"} SIGIL. Private money cannot be traced to you; public money can.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Making money private is offered only once the public balance reaches Wallet.MIN_NOTE
            // and nothing is busy.
            Button(
                onClick = vm::makePrivate,
                modifier = Modifier.fillMaxWidth(),
                enabled = public != null && public >= Wallet.MIN_NOTE && ui.busy == null,
            ) { Text("Make my public balance private") }
            SwitchRow("Make money that arrives publicly private by itself", ui.autoPrivate, vm::setAutoPrivate)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both note tools share a row with equal weight and are off while any operation is
                // busy.
                FilledTonalButton(vm::combineNotes, Modifier.weight(1f), enabled = ui.busy == null) { Text("Combine notes") }
                FilledTonalButton(vm::rescanNotes, Modifier.weight(1f), enabled = ui.busy == null, content = MoreLambdas.rescanButtonContent)
            }

            SectionTitle("PIN", Modifier.padding(top = 10.dp))
            // With no PIN set, only setting one is offered. With a PIN, the change, remove, lock
            // and PIN-setting controls appear instead.
            if (!ui.pinSet) {
                FilledTonalButton({ pinMode = PinSetupMode.SET }, content = MoreLambdas.setPinButtonContent)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    FilledTonalButton({ pinMode = PinSetupMode.CHANGE }, Modifier.weight(1f), content = MoreLambdas.changePinButtonContent)
                    OutlinedButton({ pinMode = PinSetupMode.REMOVE }, Modifier.weight(1f), content = MoreLambdas.removePinButtonContent)
                }
                OutlinedButton(vm::lockNow, Modifier.fillMaxWidth(), content = MoreLambdas.lockNowButtonContent)
                // Missing settings fall back to the defaults of PinLock.Settings. Each switch
                // saves a copy with one field changed, so the other setting is kept.
                val s = ui.pinSettings ?: PinLock.Settings()
                SwitchRow("Ask for the PIN before paying", s.requireForPay) { vm.setPinSettings(s.copy(requireForPay = it)) }
                // The number in the label is read from PinLock.WIPE_AFTER.
                SwitchRow("Erase the wallet after ${PinLock.WIPE_AFTER} wrong PINs", s.wipeAfterTen) { vm.setPinSettings(s.copy(wipeAfterTen = it)) }
            }

            MoreSections(vm, ui)

            SectionTitle("Coins", Modifier.padding(top = 10.dp))
            CoinsSection(vm, ui)
            LinksSection(vm)
            SectionTitle("Nearby", Modifier.padding(top = 10.dp))
            OutlinedButton({ nearby = true }, Modifier.fillMaxWidth()) { Text("Pay or get paid by a phone nearby") }

            SectionTitle("Recovery phrase", Modifier.padding(top = 10.dp))
            OutlinedButton({ showPhrase = true }, Modifier.fillMaxWidth(), content = MoreLambdas.showPhraseButtonContent)
            Spacer(Modifier.height(8.dp))
            TextButton({ confirmRemove = true }, Modifier.fillMaxWidth(), content = MoreLambdas.removeWalletButtonContent)
            Spacer(Modifier.height(30.dp))
        }
        ui.busy?.let { BusyOverlay(it) }
    }

    // The dialog closes before the contact is saved, so it stays closed whatever addContact does.
    if (addContact) AddContactDialog(onSave = { label, address -> addContact = false; vm.addContact(label, address) }) { addContact = false }
    // The dialog is drawn while pinMode is set. onDone clears it, then sends SET the new PIN,
    // CHANGE both PINs and REMOVE only the current one.
    pinMode?.let { mode ->
        PinSetupDialog(mode, onDone = { current, new ->
            pinMode = null
            when (mode) {
                PinSetupMode.SET -> vm.setPin(new)
                PinSetupMode.CHANGE -> vm.changePin(current, new)
                PinSetupMode.REMOVE -> vm.removePin(current)
            }
        }, onDismiss = { pinMode = null })
    }
    if (showPhrase) {
        SecureScreen()
        // remember ties the phrase to this showing of the dialog: closing it drops the value, so
        // each opening reads the phrase again. A null result shows the fallback text.
        val phrase = remember { vm.recoveryPhrase() }
        // SecureFlagPolicy.SecureOn marks the dialog's window as secure, which keeps it out of
        // screenshots and screen recordings.
        AlertDialog(
            onDismissRequest = { showPhrase = false },
            properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
            title = MoreLambdas.phraseDialogTitle,
            text = { Text(phrase ?: "The phrase could not be opened.", style = MaterialTheme.typography.bodyLarge.merge(MonoStyle)) },
            confirmButton = { TextButton({ showPhrase = false }, content = MoreLambdas.closeButtonContent) },
        )
    }
    // The wallet is forgotten only from the confirm button; dismissing or choosing Keep it just
    // closes the dialog.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = MoreLambdas.removeWalletDialogTitle,
            text = MoreLambdas.removeWalletDialogText,
            confirmButton = { TextButton({ confirmRemove = false; vm.forgetWallet() }, content = MoreLambdas.confirmRemoveButtonContent) },
            dismissButton = { TextButton({ confirmRemove = false }, content = MoreLambdas.keepWalletButtonContent) },
        )
    }
}

@Composable
internal fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The text takes all the width the switch leaves, so switches line up on the right whatever
    // the label length.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked, onChange)
    }
}

@Composable
private fun AddContactDialog(onSave: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Both fields start empty on each opening, since the dialog leaves composition when it closes.
    var label by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // Save needs both fields to hold something other than whitespace.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = MoreLambdas.addContactDialogTitle,
        text = {
            Column {
                OutlinedTextField(label, { label = it }, label = MoreLambdas.nameLabel, singleLine = true)
                // Address edits are trimmed as they are typed, so spaces or newlines pasted at
                // either end are dropped; the address format is not checked here.
                OutlinedTextField(
                    address, { address = it.trim() },
                    label = MoreLambdas.addressLabel,
                    placeholder = MoreLambdas.addressHint,
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            TextButton({ onSave(label, address) }, enabled = label.isNotBlank() && address.isNotBlank(), content = MoreLambdas.saveButtonContent)
        },
        dismissButton = { TextButton(onDismiss, content = MoreLambdas.cancelButtonContent) },
    )
}
