/*
 * Runs a Bluetooth LE link between two phones and the screen that drives it. NearbyLink owns one
 * central and one peripheral plus the Compose state the screen reads. Radio callbacks arrive on
 * other threads, and NearbyLink writes that state only through posts to the main looper.
 * NearbyScreen remembers one NearbyLink and starts a side only once the Bluetooth permissions are
 * given. It shows the connected controls first, then the visible or finding state. Coins and
 * requests go out as frames built by the session and handed to whichever side the radio mode
 * selects. Received coins and requests pile up in lists below the controls.
 */
package xyz.raldavex.wallet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.math.BigInteger
import xyz.raldavex.wallet.MainActivity
import xyz.raldavex.wallet.WalletViewModel
import xyz.raldavex.wallet.WalletViewModel.CoinState
import xyz.raldavex.wallet.ble.BleCentral
import xyz.raldavex.wallet.ble.BleEvent
import xyz.raldavex.wallet.ble.BlePeripheral
import xyz.raldavex.wallet.ble.BlePermissions
import xyz.raldavex.wallet.data.Amount
import xyz.raldavex.wallet.data.PaymentRequest
import xyz.raldavex.wallet.data.PurseCoin

/** What the radio is doing for the Nearby screen. */
private enum class Radio { OFF, VISIBLE, FINDING }

/**
 * One Nearby screen's link to another phone: this phone is either visible ([BlePeripheral]) or
 * finding ([BleCentral]). The radio's callbacks come on its own threads and are posted to the main
 * thread as the state the screen shows.
 */
private class NearbyLink(ctx: Context, vm: WalletViewModel) : BleCentral.Listener, BlePeripheral.Listener {
    /**
     * Compose snapshot state has to be written on the main thread, so every listener callback
     * below goes through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Both sides are built up front whatever mode is used later. The view model supplies the
     * central with this object as its listener, and the peripheral gets the wallet's receive
     * identity.
     */
    val central = vm.nearbyCentral(this)
    val peripheral = BlePeripheral(ctx, vm.nearbyReceiveIdentity(), this)

    /**
     * Selects the side for send, session and disconnect: FINDING means the central, and VISIBLE or
     * OFF means the peripheral.
     */
    var radio by mutableStateOf(Radio.OFF)
    /**
     * Keyed by device address, so a device reported again replaces its entry (with its newer
     * signal) instead of being listed twice.
     */
    val found = mutableStateMapOf<String, BleCentral.Found>()
    /**
     * A non-null peer is what switches the screen to its connected branch.
     */
    var peer by mutableStateOf<BleEvent.PeerHello?>(null)
    /**
     * Coins are only appended here. The screen hides a coin once its purse row shows it was
     * claimed.
     */
    val coins = mutableStateListOf<BleEvent.CoinReceived>()
    /**
     * Holds request URIs. Opening one on the screen removes it from this list.
     */
    val requests = mutableStateListOf<String>()
    /**
     * One status line for the screen. Each new event overwrites it.
     */
    var line by mutableStateOf<String?>(null)

    /** Hands [chunks] to whichever side is linked. */
    fun send(chunks: List<ByteArray>) = if (radio == Radio.FINDING) central.send(chunks) else peripheral.send(chunks)

    /** The session of whichever side is linked. */
    val session get() = if (radio == Radio.FINDING) central.session else peripheral.session

    /** Ends the link; a visible phone stays visible, a finding one goes back to the start. */
    fun disconnect() {
        // Only the finding side drops back to OFF, which brings the start buttons back. The
        // peripheral keeps its VISIBLE mode.
        if (radio == Radio.FINDING) {
            central.disconnect()
            radio = Radio.OFF
        } else {
            peripheral.disconnect()
        }
        // Clearing peer leaves the connected branch even while the radio stays visible.
        peer = null
    }

    /**
     * Stops both sides whatever the radio mode is, so the screen can call it from any state. The
     * screen calls it on dispose and on Back.
     */
    fun stop() {
        central.stopScan()
        central.disconnect()
        peripheral.stop()
        radio = Radio.OFF
        peer = null
    }

    override fun onFound(found: BleCentral.Found) {
        // The write is posted because the map is snapshot state and onFound runs on a radio
        // thread.
        main.post { this.found[found.device.address] = found }
    }

    override fun onLinked(ev: BleEvent.PeerHello) {
        // Clears the line so a leftover "Connecting to…" message does not stay under the connected
        // view.
        main.post { peer = ev; line = null }
    }

    override fun onEvent(ev: BleEvent) {
        main.post {
            when (ev) {
                is BleEvent.CoinReceived -> {
                    // The coin is recorded before the ack. If there is no session or ackCoin
                    // throws, runCatching yields null, nothing is sent, and the coin still stays
                    // in the list to be claimed.
                    coins += ev
                    // The ack says it arrived; collecting it is the user's Claim.
                    runCatching { session?.ackCoin(ev.id, true) }.getOrNull()?.let(::send)
                }
                is BleEvent.CoinAcked -> line = if (ev.ok) "They have the coin." else "They did not take the coin: ${ev.err}"
                is BleEvent.CoinRefused -> line = "Their coin was refused: ${ev.reason}"
                is BleEvent.RequestReceived -> requests += ev.uri
                // Bye and Fatal call disconnect on the main thread, so a finding phone goes back
                // to OFF and a visible one stays visible. The line is set afterwards because
                // disconnect leaves it alone.
                BleEvent.Bye -> { disconnect(); line = "They left." }
                is BleEvent.Fatal -> { disconnect(); line = ev.why }
                else -> Unit
            }
        }
    }

    /**
     * The link is already gone here, so only the state is reset, following the same rule as
     * disconnect. A null reason shows as "Disconnected.".
     */
    override fun onDisconnected(why: String?) {
        main.post {
            if (radio == Radio.FINDING) radio = Radio.OFF
            peer = null
            line = why ?: "Disconnected."
        }
    }

    /**
     * An error only sets the line. Radio mode and peer stay as they were.
     */
    override fun onError(msg: String) {
        main.post { line = msg }
    }
}

/**
 * Nearby, reached from More: be visible or find a phone over Bluetooth LE, compare the code both
 * phones show, then send a coin or this wallet's payment request, claim a coin that came, or open
 * a request that came on the Pay screen.
 */
@Composable
fun NearbyScreen(vm: WalletViewModel, ui: WalletViewModel.UiState, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered once for the life of this composition and built with the application context.
    val link = remember { NearbyLink(ctx.applicationContext, vm) }
    val coin by vm.coin.collectAsState()
    val purse by vm.purse.collectAsState()
    var amountText by remember { mutableStateOf("") }
    // The value is null whenever the text does not parse, whether parse returns null or throws. It
    // is recomputed only when amountText changes.
    val amount = remember(amountText) { runCatching { Amount.parse(amountText) }.getOrNull() }
    // Keyed on Unit, so the effect runs once. Leaving the screen stops scanning, advertising and
    // any link.
    DisposableEffect(Unit) { onDispose { link.stop() } }

    // The radio starts once the permissions that BlePermissions names are given.
    var afterAsk by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The pending action runs only if every requested permission came back granted. Otherwise the
    // line explains why nothing started.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // An empty answer is a cancelled request, not a grant.
        if (granted.isNotEmpty() && granted.values.all { it }) afterAsk?.invoke() else link.line = "Nearby needs the Bluetooth permissions."
        // Cleared after either answer, so a later grant cannot replay an action from an earlier
        // request.
        afterAsk = null
    }
    // Runs go at once when the permissions are already held. Otherwise it stores go and asks. Only
    // one action can wait at a time, and a second ask before the answer replaces the first.
    fun permitted(go: () -> Unit) {
        if (BlePermissions.granted(ctx)) go() else { afterAsk = go; ask.launch(BlePermissions.needed) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(8.dp))
            ui.error?.let { Banner(it, error = true, onDismiss = vm::clearNotice) }
            ui.message?.let { Banner(it, error = false, onDismiss = vm::clearNotice) }
            SectionTitle("Nearby")
            link.line?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(8.dp))
            // Copied into a local because a delegated state property cannot be smart-cast to
            // non-null.
            val peer = link.peer
            // The peer branch comes first, so a linked visible phone shows the connected controls
            // and not the waiting text.
            when {
                peer != null -> {
                    // Falls back to the short address when the peer sent no name.
                    Text("Connected to ${peer.hello.name ?: peer.hello.addr.shortAddress()}", style = MaterialTheme.typography.titleMedium)
                    Text("Check that both phones show this code:", style = MaterialTheme.typography.bodyMedium)
                    // The code both users compare, shown in the monospace style.
                    Text(peer.sas, style = MaterialTheme.typography.headlineMedium.merge(MonoStyle))
                    Spacer(Modifier.height(10.dp))
                    // Keeps digits and dots and caps the text at 14 characters, so "1,5a" becomes
                    // "15". Text with two dots still gets through and then parses to a null
                    // amount.
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = { amountText = it.filter { ch -> ch.isDigit() || ch == '.' }.take(14) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Amount (SIGIL)") },
                        singleLine = true,
                    )
                    // Ready sends the minted coin, Minting or Settling shows a wait line, and any
                    // other state offers to mint one from the typed amount.
                    when (val c = coin) {
                        is CoinState.Ready -> Button({
                            // With no session, the !! throws inside runCatching and its message
                            // lands on the line. On success the frames go out and the view model
                            // is told the coin was shared.
                            runCatching { link.session!!.sendCoin(c.coin.tag) }
                                .onSuccess { (_, frames) -> link.send(frames); vm.linkShared(c.coin); link.line = "Coin sent." }
                                .onFailure { link.line = it.message }
                        }, Modifier.fillMaxWidth()) { Text("Send the coin of ${Amount.format(c.coin.amount)} SIGIL") }
                        is CoinState.Minting, is CoinState.Settling -> Text("Minting a coin…", style = MaterialTheme.typography.bodyMedium)
                        else -> FilledTonalButton(
                            onClick = { amount?.let(vm::mintCoin) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = amount != null && amount > BigInteger.ZERO && getBalance(ui).let { it == null || amount <= it } && ui.busy == null,
                            content = MintCoinButtonText,
                        )
                    }
                    // The amount is put in the request only when it is positive, so a zero or
                    // unparsed amount sends a request with no amount.
                    OutlinedButton({
                        val req = PaymentRequest(
                            address = ui.address, amount = amount?.takeIf { it > BigInteger.ZERO },
                            pkShield = ui.pkShield, pkEncrypt = ui.pkEncrypt,
                        )
                        // Same failure path as sending a coin: a missing session or a throwing
                        // sendRequest only sets the line.
                        runCatching { link.session!!.sendRequest(req.toUri()) }
                            .onSuccess { link.send(it); link.line = "Payment request sent." }
                            .onFailure { link.line = it.message }
                    }, Modifier.fillMaxWidth()) { Text("Send my payment request") }
                    // Ends the link through NearbyLink.disconnect, which drops a finding phone
                    // back to OFF and leaves a visible phone advertising.
                    TextButton(link::disconnect, Modifier.fillMaxWidth(), content = NearbyAndLinkLambdas.disconnectLabel)
                }
                // Visible with no peer yet: the phone waits for another phone to find it and link.
                link.radio == Radio.VISIBLE -> {
                    Text("This phone is visible. Waiting for a phone to find it…", style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(link::stop, Modifier.fillMaxWidth(), content = NearbyAndLinkLambdas.stopLabel)
                }
                link.radio == Radio.FINDING -> {
                    Text("Looking for phones that are visible…", style = MaterialTheme.typography.bodyMedium)
                    // Sorted by the view model's byStrength. Tapping a device sets the line and
                    // connects, and the radio stays FINDING until onLinked.
                    for (f in vm.byStrength(link.found.values)) {
                        ListItem(
                            headlineContent = { Text(f.label) },
                            supportingContent = { Text("signal ${f.rssi} dBm", style = MaterialTheme.typography.bodySmall) },
                            modifier = Modifier.clickable { link.line = "Connecting to ${f.label}…"; link.central.connect(f.device) },
                        )
                    }
                    OutlinedButton(link::stop, Modifier.fillMaxWidth(), content = NearbyAndLinkLambdas.stopLabel)
                }
                else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The mode changes only when start reports success. A failed start leaves the
                    // two start buttons on screen.
                    Button({ permitted { if (link.peripheral.start()) link.radio = Radio.VISIBLE } }, Modifier.weight(1f), content = NearbyAndLinkLambdas.beVisibleLabel)
                    Button({
                        // Old results are cleared before a new scan, so devices from an earlier
                        // search do not show.
                        permitted { link.found.clear(); if (link.central.startScan()) link.radio = Radio.FINDING }
                    }, Modifier.weight(1f), content = NearbyAndLinkLambdas.findPhoneLabel)
                }
            }

            // What came from the other phone stays here until used, even once the link is gone: a coin
            // until its claim is settled (its purse row no longer held), so one not landed yet can be tried again.
            for (c in link.coins.toList()) {
                // A coin is hidden once the purse has a row with its URI whose status is not HELD.
                // With no row, or a HELD row, it stays shown so Claim can be tried again.
                if (purse.any { it.uri == c.coin.toUri() && it.status != PurseCoin.HELD }) continue
                Spacer(Modifier.height(10.dp))
                // An unknown amount shows as "?". A memo is appended in quotes, otherwise the
                // sentence ends with a period.
                Text("A coin of ${c.coin.amount?.let { Amount.format(it) } ?: "?"} SIGIL came" + (c.memo?.let { ": “$it”" } ?: "."))
                // Claim is disabled while the view model is busy.
                Button({ vm.claimCoin(c.coin) }, Modifier.fillMaxWidth(), enabled = ui.busy == null, content = NearbyAndLinkLambdas.claimLabel)
            }
            // The list is copied first because a tap removes from it during the loop.
            for (uri in link.requests.toList()) {
                Spacer(Modifier.height(10.dp))
                Text("A payment request came.")
                // The request goes the way of a sigil: link opened from outside: App proposes it on Pay.
                OutlinedButton({
                    // Removed before the activity starts, so the request is not offered twice.
                    link.requests.remove(uri)
                    // An explicit intent to MainActivity with the request URI as its data.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri), ctx, MainActivity::class.java))
                }, Modifier.fillMaxWidth(), content = NearbyAndLinkLambdas.openPaymentRequestLabel)
            }
            Spacer(Modifier.height(10.dp))
            // Stops the radio before leaving, without waiting for dispose.
            TextButton({ link.stop(); onBack() }, Modifier.fillMaxWidth(), content = NearbyAndLinkLambdas.backLabel)
            Spacer(Modifier.height(30.dp))
        }
        // The busy overlay covers the whole scrolling column.
        ui.busy?.let { BusyOverlay(it) }
    }
}
