/*
 * Drives the first-run flow that ends in WalletViewModel.openWallet, called either with a freshly
 * generated phrase or with text the user types. A local mode value switches the column between a
 * choice of two buttons, a create view and an import view. The view model supplies the generated
 * phrase, any error and a busy marker through UiState, and this screen only reads them. Create
 * first asks the view model for a phrase, shows a spinner until ui.newPhrase arrives, then lets
 * the user open the wallet only after ticking a checkbox. Import opens whatever non-blank text is
 * entered, and both open buttons stay disabled while ui.busy is set.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.data.PhraseCheck

/**
 * First-run screen: create a new wallet or import an existing phrase.
 *
 * Creating shows the recovery phrase and refuses to continue until the
 * user confirms they have written it down.
 */
@Composable
fun OnboardingScreen(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    // These three values use plain remember, so they survive recomposition but reset when the
    // composition is recreated, for example after a configuration change. That returns the screen
    // to the choice view with an empty field and the box unticked.
    var mode by remember { mutableStateOf(Mode.CHOOSE) }
    // Holds the import text. It is kept when the user goes Back to the choice view, so coming back
    // to import shows what was typed before.
    var text by remember { mutableStateOf("") }
    // Only the create view reads or sets this, and nothing on this screen clears it once ticked.
    var acknowledged by remember { mutableStateOf(false) }

    Scaffold { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Text("SIGIL", style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(6.dp))
            Text(
                "A private wallet that lives on your phone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(36.dp))

            ui.error?.let {
                // remember(vm) keeps the same dismiss lambda across recompositions. Dismissing
                // asks the view model to clear the notice, and the banner goes away once ui.error
                // comes back null.
                Banner(it, error = true, onDismiss = remember(vm) { { vm.clearNotice() } })
                Spacer(Modifier.height(16.dp))
            }

            when (mode) {
                Mode.CHOOSE -> {
                    Button(
                        onClick = remember(vm) {
                            {
                                // Switching mode and requesting a phrase happen together. The
                                // create view only shows words once the view model has put them in
                                // ui.newPhrase; until then it shows the spinner.
                                mode = Mode.CREATE
                                vm.generatePhrase()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                    ) { Text("Create a new wallet") }
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = remember { { mode = Mode.IMPORT } },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                    ) { Text("I already have a recovery phrase") }

                    Spacer(Modifier.height(28.dp))
                    Text(
                        text = "Your wallet is twelve words. They are created on this " +
                            "phone and never sent anywhere. Anyone who has them has " +
                            "your money; if you lose them, nobody — including us — can " +
                            "get it back.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Mode.CREATE -> {
                    SecureScreen()
                    val phrase = ui.newPhrase
                    if (phrase == null) {
                        // Shown until the view model has produced the phrase.
                        CircularProgressIndicator()
                    } else {
                        Text(
                            "Write these twelve words down, in order, on paper.",
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(16.dp))
                        // Splitting on single spaces gives one entry per word for a single-spaced
                        // phrase. The grid below lays out whatever count results, with a shorter
                        // last row when the count is not a multiple of three.
                        val words = phrase.split(" ")
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        ) {
                            Column(Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
                                // chunked(3) gives rows of three, and each label is row * 3 + col
                                // + 1. For example, the word in row 2, column 1 (both counted from
                                // zero) is labelled 8, which matches its 1-based position in the
                                // phrase.
                                words.chunked(3).forEachIndexed { row, triple ->
                                    Row(Modifier.fillMaxWidth()) {
                                        triple.forEachIndexed { col, word ->
                                            val number = row * 3 + col + 1
                                            Row(
                                                modifier = Modifier.weight(1f).padding(vertical = 5.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                Text(
                                                    "$number",
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    style = MaterialTheme.typography.labelSmall,
                                                    modifier = Modifier.width(20.dp),
                                                )
                                                Text(word, style = MaterialTheme.typography.bodyLarge.merge(MonoStyle))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        Text(
                            "There is no screenshot button here on purpose. A photo of " +
                                "your recovery phrase lives in your camera roll, and your " +
                                "camera roll is usually in somebody's cloud.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(18.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox only controls this local flag. Nothing is sent to the
                            // view model until the open button below is pressed.
                            Checkbox(checked = acknowledged, onCheckedChange = remember { { acknowledged = it } })
                            Text("I have written them down", style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(10.dp))
                        // The button needs both a ticked box and no work in progress. Its lambda
                        // is remembered again whenever phrase changes, so it always opens the
                        // phrase currently shown.
                        Button(
                            onClick = remember(vm, phrase) { { vm.openWallet(phrase) } },
                            modifier = Modifier.fillMaxWidth().height(54.dp),
                            enabled = acknowledged && ui.busy == null,
                        ) { Text("Open my wallet") }
                    }
                }

                Mode.IMPORT -> {
                    // The field keeps the raw text, including extra spaces and line breaks. It is
                    // passed to openWallet unchanged, with no trimming on this screen.
                    OutlinedTextField(
                        value = text,
                        onValueChange = remember { { it: String -> text = it } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Recovery phrase") },
                        placeholder = { Text("Words separated by spaces") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        minLines = 3,
                    )
                    Spacer(Modifier.height(10.dp))
                    // PhraseCheck.isShort is evaluated again on every recomposition, so the
                    // warning replaces the neutral hint as soon as the text counts as short and
                    // goes back when it no longer does. This choice only changes the message,
                    // never whether the button is enabled.
                    when {
                        // Short phrases still open a wallet, so they get a warning rather than a refusal.
                        PhraseCheck.isShort(text) -> {
                            Text(
                                "⚠ Short recovery phrase: anyone can guess it. It still " +
                                    "opens your wallet — move your coins to a new 12-word " +
                                    "wallet afterwards.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        else -> Text(
                            "Six-word phrases from the original wallet still work, and " +
                                "open exactly the same wallet they open in the browser.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // The lambda is remembered only on vm, yet it reads text through its state
                    // delegate at click time. It therefore sends the current field contents rather
                    // than the value from when it was first created. Blank input keeps the button
                    // disabled.
                    Button(
                        onClick = remember(vm) { { vm.openWallet(text) } },
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        enabled = text.isNotBlank() && ui.busy == null,
                    ) { Text("Open wallet") }
                    Spacer(Modifier.height(8.dp))
                    // Going Back only changes mode. The typed text and any error banner stay as
                    // they are.
                    TextButton(onClick = remember { { mode = Mode.CHOOSE } }) { Text("Back") }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }

    // This is emitted after the Scaffold, only while ui.busy is non-null, and receives that value.
    // The same check disables both open buttons, so a second open cannot be started from this
    // screen while one is running.
    ui.busy?.let { BusyOverlay(it) }
}
