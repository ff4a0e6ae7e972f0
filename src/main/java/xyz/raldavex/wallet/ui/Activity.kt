/*
 * Renders the on-device activity ledger from the view model's UI state, topped by a live braid
 * visualization. While the screen is in composition, a disposable effect keeps the view model's
 * braid watch running and stops it on disposal. The lazy list always opens with one header item
 * (visualization, legend and divider). After it comes either a single empty-state message or one
 * keyed row per activity entry. Each row turns the entry's kind, timestamp, memo, detail, state
 * and signed amount into a list item.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.data.ActivityEntry
import xyz.raldavex.wallet.data.Amount

/**
 * Activity — the on-device ledger — plus the live narwhal-braid visualization,
 * watched while this screen is open.
 */
@Composable
fun ActivityScreen(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    // Keyed on Unit, so the watch starts once when the screen enters composition and is not
    // restarted on recomposition; onDispose pairs the stop so watching ends when the screen
    // leaves.
    DisposableEffect(Unit) {
        vm.startBraidWatch()
        onDispose { vm.stopBraidWatch() }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // The visualization and legend share one item, so they scroll away with the ledger rather
        // than staying pinned.
        item {
            NarwhalBraid(vm, Modifier.padding(bottom = 4.dp))
            Text(
                "The braid — SIGIL's consensus, live. One narwhal per mining rig, sized by " +
                    "its hash rate; gold is yours. Blue floes are blocks on the heaviest " +
                    "braid, red ones are valid blocks that lost. The deep glow is how full " +
                    "the shielded pool is.",
                Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider()
            Spacer(Modifier.height(6.dp))
        }
        if (ui.activity.isEmpty()) {
            item {
                Text(
                    "No activity yet. Claims, sends, and privacy actions appear here.",
                    Modifier.padding(32.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Keying by id keeps each row's identity when entries are inserted or reordered; ids
            // must be unique, since LazyColumn rejects duplicate keys.
            items(ui.activity, key = { it.id }) { entry ->
                ActivityRow(entry, vm.labelFor(entry.counterparty.orEmpty()))
            }
        }
    }
}

@Composable
private fun ActivityRow(entry: ActivityEntry, label: String?) {
    // A payment headline prefers the resolved label, then the shortened counterparty address, then
    // "someone"; an unrecognised kind is shown as its raw string.
    ListItem(
        headlineContent = {
            Text(
                when (entry.kind) {
                    "receive" -> "Received"
                    "private_send" -> "Paid ${label ?: entry.counterparty?.shortAddress() ?: "someone"}"
                    "unshield" -> "Withdrew to transparent"
                    "shield" -> "Loaded wallet"
                    "coin_claim" -> "Claimed a coin or link"
                    "register" -> "Published shielded address"
                    else -> entry.kind
                },
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        supportingContent = {
            Column {
                // createdAt is read as epoch milliseconds and formatted in the default locale,
                // with a medium date and a short time.
                Text(
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(Date(entry.createdAt)),
                    style = MaterialTheme.typography.bodySmall,
                )
                entry.memo?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Detail text uses the error color, so it stands apart from the memo above it.
                entry.detail?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(3.dp))
                StatePill(entry.state)
            }
        },
        trailingContent = {
            if (entry.amount != "0") {
                // Direction "in" gives "+" and "out" gives a minus sign; any other direction
                // leaves the amount unsigned.
                val sign = when (entry.direction) {
                    "in" -> "+"
                    "out" -> "−"
                    else -> ""
                }
                Text(
                    "$sign${Amount.format(entry.amount, 4)}",
                    style = MaterialTheme.typography.titleMedium.merge(MonoStyle),
                )
            }
        },
    )
    // A divider follows every row, including the last one.
    HorizontalDivider()
}
