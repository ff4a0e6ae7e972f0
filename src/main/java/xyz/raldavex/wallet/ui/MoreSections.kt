/*
 * Builds the More screen's settings and tools, each section reading its own source. Mining and
 * update state are view model flows collected as Compose state, appearance reads ThemeStore,
 * notices read PaymentNotice's permission check, and diagnostics read Diag. MoreSections only
 * fixes their order under their titles. Actions go back to the same owner they read from, so a
 * change shows when that source emits again. Hint gives the shared small text, muted or in the
 * error colour.
 */
package xyz.raldavex.wallet.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import xyz.raldavex.wallet.BuildConfig
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.WalletViewModel.MineDuty
import xyz.raldavex.wallet.WalletViewModel.UpdateState
import xyz.raldavex.wallet.data.Diag
import xyz.raldavex.wallet.net.Updater

/** More's settings and tools: mining, updates, appearance, payment notices and diagnostics. */
@Composable
fun MoreSections(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    SectionTitle("Mining", Modifier.padding(top = 10.dp))
    MiningSection(vm)
    SectionTitle("Updates", Modifier.padding(top = 10.dp))
    UpdateSection(vm)
    SectionTitle("Appearance", Modifier.padding(top = 10.dp))
    AppearanceSection()
    SectionTitle("Notifications", Modifier.padding(top = 10.dp))
    NotifySection(vm, ui)
    SectionTitle("Diagnostics", Modifier.padding(top = 10.dp))
    DiagSection()
}

/**
 * Small muted text, or error-coloured when error is true.
 */
@Composable
private fun Hint(text: String, error: Boolean = false) = Text(
    text,
    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
)

@Composable
private fun MiningSection(vm: WalletViewModel) {
    // Collecting the flow recomposes the section each time the mining state changes.
    val m by vm.mining.collectAsState()
    val s = m.stats
    // With no stats yet, mining counts as stopped.
    val running = s?.running == true
    Hint("Mine SIGIL for this wallet on this phone. Turbo uses every core and drains the battery fastest.")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each duty gets a chip that is selected when it matches the current duty; tapping one
        // only asks the view model to switch.
        for ((duty, label) in listOf(
            MineDuty.ECO to MoreLambdas.ecoLabel,
            MineDuty.FULL to MoreLambdas.fullPowerLabel,
            MineDuty.TURBO to MoreLambdas.turboLabel,
        )) FilterChip(m.duty == duty, { vm.setMineDuty(duty) }, label)
    }
    if (running) {
        OutlinedButton(vm::stopMining, Modifier.fillMaxWidth(), content = MoreLambdas.stopMiningButtonContent)
    } else {
        Button({ vm.startMining() }, Modifier.fillMaxWidth(), content = MoreLambdas.startMiningButtonContent)
    }
    // Figures show while mining runs or, once it has stopped, if any hash was tried; before the
    // first run nothing is shown.
    if (s != null && (running || s.attempts > 0)) {
        // Rates of one million or more show in MH/s with one decimal, and lower rates in whole
        // H/s: 2,500,000 gives "2.5 MH/s" and 850 gives "850 H/s". format uses the default locale,
        // so the decimal mark may differ.
        val rate = if (s.hps >= 1e6) "%.1f MH/s".format(s.hps / 1e6) else "%.0f H/s".format(s.hps)
        Hint(
            (if (running) "Mining: $rate · ${s.threads} thread(s) at ${s.duty}% · " else "Stopped: ") +
                "${s.attempts} hashes in ${s.elapsedSec} s · ${s.accepted} shares accepted, ${s.rejected} rejected",
        )
        // An empty lastError means there is no error to show.
        if (s.lastError.isNotEmpty()) Hint(s.lastError, error = true)
    }
}

@Composable
private fun UpdateSection(vm: WalletViewModel) {
    val ctx = LocalContext.current
    val u by vm.update.collectAsState()
    // Each update state shows its own text and controls. Idle, UpToDate and Failed offer a check,
    // and Available offers install or the permission step.
    when (val state = u) {
        UpdateState.Idle -> FilledTonalButton(vm::checkUpdate, content = MoreLambdas.checkUpdatesButtonContent)
        UpdateState.Checking -> {
            Hint("Looking for a newer version…")
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        UpdateState.UpToDate -> {
            Hint("Version ${BuildConfig.VERSION_NAME} is the newest.")
            TextButton(vm::checkUpdate, content = MoreLambdas.checkUpdatesButtonContent)
        }
        is UpdateState.Available -> {
            val r = state.release
            Hint("Version ${r.versionName} is available.${if (r.notes.isNotBlank()) " ${r.notes}" else ""}")
            // This is read once when the branch enters composition and is not refreshed on its
            // own, so after the user returns from settings, Check again must read it again.
            var allowed by remember { mutableStateOf(Updater.canInstall(ctx)) }
            if (allowed) {
                Button({ vm.installUpdate(r) }, Modifier.fillMaxWidth()) { Text("Download and install ${r.versionName}") }
            } else {
                Hint("Android asks you first: allow SIGIL Wallet to install apps, then come back.")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton({
                        // The package: URI opens the unknown-sources page for this app itself
                        // rather than the whole list.
                        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")))
                    }, content = MoreLambdas.openSettingButtonContent)
                    TextButton({ allowed = Updater.canInstall(ctx) }, content = MoreLambdas.checkAgainButtonContent)
                }
            }
        }
        is UpdateState.Downloading -> {
            Hint("Downloading ${state.release.versionName}: ${state.pct}%")
            // The percentage becomes a fraction for the bar: 40% is 0.4.
            LinearProgressIndicator({ state.pct / 100f }, Modifier.fillMaxWidth())
        }
        UpdateState.Installing -> Hint("Checked and handed to Android's installer: confirm the update there.")
        is UpdateState.Failed -> {
            Hint(state.reason, error = true)
            OutlinedButton(vm::checkUpdate, content = MoreLambdas.tryAgainButtonContent)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppearanceSection() {
    val ctx = LocalContext.current
    val t by ThemeStore.settings.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per theme mode; choosing one writes it through ThemeStore with the context.
        for ((mode, label) in listOf(ThemeStore.Mode.SYSTEM to "System", ThemeStore.Mode.LIGHT to "Light", ThemeStore.Mode.DARK to "Dark")) {
            FilterChip(t.mode == mode, { ThemeStore.setMode(ctx, mode) }, { Text(label) })
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (p in ThemeStore.Palette.entries) {
            // The dynamic palette is hidden when ThemeStore says it is not available. Every other
            // palette gets a round swatch of its colour, while dynamic has no icon.
            if (p == ThemeStore.Palette.DYNAMIC && !ThemeStore.dynamicAvailable) continue
            FilterChip(
                t.palette == p, { ThemeStore.setPalette(ctx, p) }, { Text(p.label) },
                leadingIcon = if (p == ThemeStore.Palette.DYNAMIC) null else {
                    { Box(Modifier.size(14.dp).background(Color(p.swatch), CircleShape)) }
                },
            )
        }
    }
}

@Composable
private fun NotifySection(vm: WalletViewModel, ui: WalletViewModel.UiState) {
    val ctx = LocalContext.current
    // Permission is read once and then updated only by the request result.
    var permitted by remember { mutableStateOf(PaymentNotice.permitted(ctx)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        permitted = ok
        if (ok) vm.setNotifyPayments(true)
    }
    // The switch shows on only when the preference is on and permission is held. Turning it on
    // without permission asks first and saves the preference only if permission is granted; a
    // refusal leaves it unchanged. Any other change is saved at once.
    SwitchRow("Notify me when a payment arrives", ui.notifyPayments && permitted) { on ->
        if (on && !permitted) ask.launch(Manifest.permission.POST_NOTIFICATIONS) else vm.setNotifyPayments(on)
    }
}

@Composable
private fun DiagSection() {
    val clipboard = LocalClipboardManager.current
    val lines by Diag.recent.collectAsState()
    // Only the last twelve lines show, with a placeholder when nothing is logged. Copy puts
    // Diag.dump() on the clipboard, not the shown lines.
    Text(
        lines.takeLast(12).joinToString("\n").ifEmpty { "Nothing logged yet." },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall.merge(MonoStyle),
    )
    OutlinedButton({ clipboard.setText(AnnotatedString(Diag.dump())) }, content = MoreLambdas.copyButtonContent)
}
