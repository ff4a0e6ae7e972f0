/*
 * Builds the receive screen: the wallet's address and two keys from ui, plus an optional amount
 * and note typed by the user, become a PaymentRequest URI, which is shown as the bitmap returned
 * by Qr.encode and offered for copying and sharing. The URI is rebuilt only when the address,
 * parsed amount, note or either key changes. The bitmap is rebuilt only when the URI or the theme
 * colours change. Both text fields keep their contents in remembered local state across
 * recompositions.
 */
package xyz.raldavex.wallet.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.PaymentRequest

@Composable
fun ReceiveScreen(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Raw text from the amount field. It is parsed again on every recomposition, not stored as a
    // number.
    var amountField by remember { mutableStateOf("") }
    var memo by remember { mutableStateOf("") }
    // A null result is treated below as no specific amount, just like a zero or negative value.
    val amount = Amount.parse(amountField)

    // Keyed on the parsed amount rather than the raw text, so edits that parse to an equal
    // BigInteger reuse the cached URI.
    val uri = remember(ui.address, amount, memo, ui.pkShield, ui.pkEncrypt) {
        // takeIf drops zero and negative amounts, and a note that is blank after trimming becomes
        // null, so neither is written into the request as an empty value.
        PaymentRequest(
            address = ui.address,
            amount = amount?.takeIf { it > BigInteger.ZERO },
            message = memo.trim().ifEmpty { null },
            pkShield = ui.pkShield,
            pkEncrypt = ui.pkEncrypt
        ).toUri()
    }
    // Theme colours become ARGB ints for the bitmap. Because they are remember keys, switching
    // between light and dark theme re-renders it.
    val fg = MaterialTheme.colorScheme.onSurface.toArgb()
    val bg = MaterialTheme.colorScheme.surface.toArgb()
    val qr = remember(uri, fg, bg) {
        // Any exception thrown while encoding gives null, which hides the image instead of failing
        // the whole screen.
        runCatching {
            Qr.encode(uri, 720, fg, bg)
        }.getOrNull()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(14.dp))

        // This hint appears only while payable is PREPARING. The payment code below is shown in
        // every state.
        if (ui.payable == WalletViewModel.Payable.PREPARING) {
            Text(
                "Finishing setup in the background \u2014 your code already works.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
        }

        // When encoding failed, only the image is skipped; the labels, buttons and fields still
        // render.
        if (qr != null) {
            Surface(shape = RoundedCornerShape(20.dp), tonalElevation = 2.dp) {
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = "Payment code",
                    modifier = Modifier.padding(16.dp).size(260.dp)
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        // Uses the same positive-amount test as the URI, so the label never promises an amount the
        // code leaves out.
        Text(
            if (amount != null && amount.signum() > 0) "Requesting ${Amount.format(amount)} SIGIL" else "Any amount",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(4.dp))
        Text(
            ui.address.shortAddress(),
            style = MaterialTheme.typography.bodyMedium.merge(MonoStyle),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(Modifier.height(18.dp))
        // Copies the full payment URI, including the keys and any amount or note, not just the
        // address.
        Button(
            onClick = { clipboard.setText(AnnotatedString(uri)) },
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) { Text("Copy payment code") }

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Sends the URI as plain text through the system chooser, so the user picks the
            // receiving app.
            FilledTonalButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, uri)
                }
                ctx.startActivity(Intent.createChooser(send, "Share payment code"))
            }) { Text("Share") }
            FilledTonalButton(onClick = { clipboard.setText(AnnotatedString(ui.address)) }) {
                Text("Copy address")
            }
        }

        Spacer(Modifier.height(10.dp))
        Text(
            "A payment code works instantly \u2014 it carries your keys, so anyone can pay it the " +
                "moment they scan or paste it. A bare address only works after your receiving key " +
                "has been published and settled, so share the code when you can.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(24.dp))
        SectionTitle("Ask for a specific amount", Modifier.fillMaxWidth())
        // Each keystroke updates amountField, which re-parses the amount and may produce a new URI
        // and bitmap.
        OutlinedTextField(
            value = amountField,
            onValueChange = { amountField = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount (optional)") },
            suffix = { Text("SIGIL") },
            singleLine = true
        )
        Spacer(Modifier.height(10.dp))
        // The note is stored untrimmed. Adding a trailing space rebuilds the URI, but the trimmed
        // text is unchanged, so the URI string is equal and the bitmap is not re-encoded.
        OutlinedTextField(
            value = memo,
            onValueChange = { memo = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Note (optional)") },
            singleLine = true
        )

        Spacer(Modifier.height(20.dp))
        Text(
            "A payment to you arrives as a private note that only your wallet can open. " +
                "Nothing on the chain says it was for you \u2014 which is why the wallet has to " +
                "look for it, and why it appears a moment after it is sent rather than instantly.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(30.dp))
    }
}
