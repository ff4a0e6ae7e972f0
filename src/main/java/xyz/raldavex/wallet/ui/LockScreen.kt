/*
 * Draws the unlock PIN pad and the dialogs that set, change, remove or ask for a PIN. LockScreen
 * keeps the typed digits locally and hands a full-length PIN to the view model's unlock. It then
 * polls PinLock for any lockout, so the pad stays off and the wait counts down. PinPad only
 * reports key presses, and LockScreen decides what they do. PinField cleans what is typed in the
 * dialogs, while PinSetupDialog and PinPromptDialog only pass their values to callbacks and leave
 * the PIN work to their callers.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.data.PinLock

/**
 * The lock: a PIN pad. A wrong PIN and a lockout are told with PinLock's own reasons; during a
 * lockout the pad is off and the wait counts down.
 */
@Composable
fun LockScreen(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    // The context is only used to read the lockout time from PinLock.
    val ctx = LocalContext.current
    // Digits typed so far; this never grows past PinLock.LENGTH and is emptied as soon as a full
    // PIN is sent.
    var pin by remember { mutableStateOf("") }
    // Milliseconds of lockout left, as last read; 0 means no lockout.
    var lockMs by remember { mutableLongStateOf(0L) }
    // Re-read after every try (busy goes back to null), so a new lockout starts its countdown.
    LaunchedEffect(ui.busy) {
        // A changed key cancels the running loop and starts a new one, so only one countdown runs
        // at a time. Reading once before the loop also clears a stale value when no lockout is
        // left.
        lockMs = PinLock.lockRemainingMs(ctx)
        while (lockMs > 0) {
            // The wait is polled once a second rather than counted down locally, so the shown time
            // follows PinLock's own clock. The loop ends when PinLock reports 0 or less.
            delay(1000)
            lockMs = PinLock.lockRemainingMs(ctx)
        }
    }

    Scaffold { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            Text("SIGIL", style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(8.dp))
            Text("Enter your PIN", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // One dot per PIN digit; the first pin.length dots are filled, so with two digits
                // typed the first two are solid and the rest hollow.
                repeat(PinLock.LENGTH) { i ->
                    val filled = i < pin.length
                    Box(
                        Modifier.size(14.dp)
                            .border(1.5.dp, MaterialTheme.colorScheme.primary, CircleShape)
                            .background(if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface, CircleShape),
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            // During a lockout its notice replaces ui.error. Seconds are rounded up: 1500 ms shows
            // 2 s and 1 ms shows 1 s, so the notice never reads 0 s while the pad is still off.
            val notice = if (lockMs > 0) "Too many wrong PINs. Try again in ${(lockMs + 999) / 1000} s." else ui.error
            Text(
                notice.orEmpty(),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(18.dp))
            // The pad works only when lockMs is exactly 0 and nothing is busy, so keys pressed
            // during an unlock attempt do nothing.
            PinPad(
                enabled = lockMs == 0L && ui.busy == null,
                onDigit = {
                    if (pin.length < PinLock.LENGTH) pin += it
                    if (pin.length == PinLock.LENGTH) {
                        // The PIN is sent the moment its last digit lands, with no OK key. It is
                        // then cleared, so the dots empty and a wrong try starts over from
                        // nothing.
                        vm.unlock(pin)
                        pin = ""
                    }
                },
                onDelete = { pin = pin.dropLast(1) },
            )
        }
    }
    // Drawn after the Scaffold so it sits on top of the pad while busy is set.
    ui.busy?.let { BusyOverlay(it) }
}

@Composable
private fun PinPad(enabled: Boolean, onDigit: (Char) -> Unit, onDelete: () -> Unit) {
    // Four rows of three keys. The space leaves an empty cell so 0 sits under 8, and '<' is the
    // delete key.
    val rows = listOf("123", "456", "789", " 0<")
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (row in rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                for (key in row) {
                    // Each key, the blank included, takes a fixed 64dp cell so the columns line
                    // up.
                    Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                        when (key) {
                            ' ' -> Unit
                            '<' -> IconButton(onDelete, enabled = enabled, content = PinLambdas.deleteDigitIcon)
                            else -> TextButton({ onDigit(key) }, Modifier.size(64.dp), enabled = enabled) {
                                Text("$key", style = MaterialTheme.typography.headlineMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A PIN entry field: digits only, at most [PinLock.LENGTH], hidden. */
@Composable
private fun PinField(value: String, label: String, onChange: (String) -> Unit) {
    // Every edit is cleaned before it is passed on: non-digits are dropped and the rest is cut to
    // PinLock.LENGTH, so typing "1a2" yields "12".
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit).take(PinLock.LENGTH)) },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
    )
}

/**
 * Set, change or remove the PIN. [onDone] gets the current PIN (empty when setting one) and the
 * new one (empty when removing it).
 */
@Composable
fun PinSetupDialog(mode: PinSetupMode, onDone: (String, String) -> Unit, onDismiss: () -> Unit) {
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    val full = { s: String -> s.length == PinLock.LENGTH }
    // OK needs a full current PIN except when setting one, and a full new PIN typed the same way
    // twice except when removing. For CHANGE all three conditions must hold. Fields a mode does
    // not show stay empty, and that empty value is what onDone then receives.
    val ok = (mode == PinSetupMode.SET || full(current)) && (mode == PinSetupMode.REMOVE || (full(new) && new == again))
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (mode) {
                    PinSetupMode.SET -> "Set a PIN"
                    PinSetupMode.CHANGE -> "Change PIN"
                    PinSetupMode.REMOVE -> "Remove the PIN"
                },
            )
        },
        text = {
            Column {
                // Which fields appear depends on the mode: SET shows only the new pair, REMOVE
                // only the current PIN, and CHANGE all three.
                if (mode != PinSetupMode.SET) PinField(current, "Current PIN") { current = it }
                if (mode != PinSetupMode.REMOVE) {
                    PinField(new, "New PIN (${PinLock.LENGTH} digits)") { new = it }
                    PinField(again, "New PIN again") { again = it }
                }
            }
        },
        confirmButton = { TextButton({ onDone(current, new) }, enabled = ok, content = OkButtonText) },
        dismissButton = { TextButton(onDismiss, content = PinLambdas.setupCancelButtonContent) },
    )
}

/** Asks for the PIN to approve a payment. */
@Composable
fun PinPromptDialog(onPin: (String) -> Unit, onDismiss: () -> Unit) {
    // OK stays off until exactly PinLock.LENGTH digits are entered; checking the PIN is left to
    // onPin.
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Approve with your PIN") },
        text = { PinField(pin, "PIN") { pin = it } },
        confirmButton = { TextButton({ onPin(pin) }, enabled = pin.length == PinLock.LENGTH, content = OkButtonText) },
        dismissButton = { TextButton(onDismiss, content = PinLambdas.promptCancelButtonContent) },
    )
}
