package xyz.raldavex.wallet

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import xyz.raldavex.wallet.data.CoinTag
import xyz.raldavex.wallet.data.PaymentRequest
import xyz.raldavex.wallet.data.PinLock
import xyz.raldavex.wallet.ui.ActivityScreen
import xyz.raldavex.wallet.ui.CoinWriter
import xyz.raldavex.wallet.ui.HomeScreen
import xyz.raldavex.wallet.ui.LockScreen
import xyz.raldavex.wallet.ui.MoreScreen
import xyz.raldavex.wallet.ui.OnboardingScreen
import xyz.raldavex.wallet.ui.PayScreen
import xyz.raldavex.wallet.ui.ReceiveScreen
import xyz.raldavex.wallet.ui.SigilTheme
import xyz.raldavex.wallet.ui.ThemeStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun App(
  model: WalletViewModel,
  incoming: MutableStateFlow<PaymentRequest?>,
  incomingCoin: MutableStateFlow<CoinTag?>,
  tappedTag: MutableStateFlow<Tag?>,
) {
  val ui by model.ui.collectAsState()
  // Plain remember keeps the tab across recompositions but not across activity recreation, when it
  // resets to BALANCE.
  var tab by remember { mutableStateOf(Tab.BALANCE) }

  // An incoming payment request is one the user reviews and approves — propose it, route it to
  // the Pay tab, and clear the one-shot source.
  val pending by incoming.collectAsState()
  LaunchedEffect(pending) {
    val req = pending ?: return@LaunchedEffect
    model.proposePayment(req)
    tab = Tab.PAY
    // Clearing the source relaunches the effect with null, which returns at once, so each request
    // is proposed only once.
    incoming.value = null
  }

  // A coin tapped to this phone is claimed on the More tab. One-shot, like the payment above.
  val pendingCoin by incomingCoin.collectAsState()
  LaunchedEffect(pendingCoin) {
    val coin = pendingCoin ?: return@LaunchedEffect
    tab = Tab.MORE
    model.claimCoin(coin)
    incomingCoin.value = null
  }

  // Coin writing: hold the tag the user tapped, write the coin to it once the coin is ready, and
  // only then settle locally. Keyed on both, so the write runs whichever of them arrives second.
  val coinState by model.coin.collectAsState()
  val tag by tappedTag.collectAsState()
  LaunchedEffect(tag, coinState) {
    val t = tag ?: return@LaunchedEffect
    // Any state other than Ready leaves the tag held. A later change to the coin state relaunches
    // this effect and retries it.
    val ready = coinState as? WalletViewModel.CoinState.Ready ?: return@LaunchedEffect
    // The NFC write blocks, so it runs on the IO dispatcher, and the coin is settled locally only
    // when the write returns Ok. The tag is let go after the write: clearing it before would
    // relaunch this effect and cancel the write's outcome.
    val r = withContext(Dispatchers.IO) { CoinWriter.write(t, ready.coin.tag) }
    tappedTag.value = null
    when (r) {
      is CoinWriter.Result.Ok -> model.coinWritten(ready.coin, r.bytes)
      is CoinWriter.Result.Failed -> model.coinWriteFailed(r.reason)
    }
  }

  // Tabs and the payment or coin routing only take visible effect in READY. Other stages show
  // their own full screen while the selected tab stays remembered.
  when (ui.stage) {
    WalletViewModel.Stage.STARTING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator()
    }
    WalletViewModel.Stage.NO_WALLET -> OnboardingScreen(model, ui)
    WalletViewModel.Stage.LOCKED -> LockScreen(model, ui)
    WalletViewModel.Stage.READY -> Scaffold(
      topBar = {
        if (tab != Tab.PAY) {
          TopAppBar(
            title = { Text(if (tab == Tab.BALANCE) "SIGIL" else tab.label) },
            actions = {
              IconButton(onClick = { model.refresh() }, enabled = !ui.syncing) {
                if (ui.syncing) {
                  CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                  Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Refresh",
                  )
                }
              }
            },
          )
        }
      },
      bottomBar = {
        NavigationBar {
          // Items appear in the order the Tab entries are declared.
          Tab.entries.forEach { t ->
            NavigationBarItem(
              selected = tab == t,
              onClick = { tab = t },
              icon = { Icon(t.icon, contentDescription = t.label) },
              label = { Text(t.label) },
            )
          }
        }
      },
    ) { pad ->
      Box(modifier = Modifier.padding(pad)) {
        when (tab) {
          Tab.BALANCE -> HomeScreen(model, ui, { tab = Tab.PAY }, { tab = Tab.RECEIVE })
          Tab.PAY -> PayScreen(model, ui)
          Tab.RECEIVE -> ReceiveScreen(model, ui)
          Tab.ACTIVITY -> ActivityScreen(model, ui)
          Tab.MORE -> MoreScreen(model, ui)
        }
      }
    }
  }
}

/**
 * The one activity: the theme, [App], and the intents that feed App's flows — a `sigil:` payment
 * request, a coin claim link or tag, and an NFC tag tapped to write a coin on (tags come to this
 * activity through CoinWriter's foreground dispatch while it is resumed).
 */
class MainActivity : ComponentActivity() {
  private val model: WalletViewModel by viewModels()
  private val incoming = MutableStateFlow<PaymentRequest?>(null)
  private val incomingCoin = MutableStateFlow<CoinTag?>(null)
  private val tappedTag = MutableStateFlow<Tag?>(null)
  /** When the app last left the screen, by the device's clock; 0 until it has. */
  private var leftAt = 0L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ThemeStore.init(this)
    take(intent)
    setContent { SigilTheme { App(model, incoming, incomingCoin, tappedTag) } }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    take(intent)
  }

  /** Back after longer than the PIN's auto-lock delay, the wallet locks. */
  override fun onStart() {
    super.onStart()
    val away = SystemClock.elapsedRealtime() - leftAt
    if (leftAt > 0 && PinLock.settings(this)?.let { away > it.autoLockMs } == true) model.lockNow()
  }

  override fun onStop() {
    leftAt = SystemClock.elapsedRealtime()
    super.onStop()
  }

  override fun onResume() {
    super.onResume()
    CoinWriter.enableForeground(this)
  }

  override fun onPause() {
    CoinWriter.disableForeground(this)
    super.onPause()
  }

  /**
   * A tapped tag that holds a coin is claimed, unless a coin is ready to be written: then the tag
   * is held for writing, as is any other tag. A link is a coin claim or a payment request.
   */
  private fun take(intent: Intent?) {
    intent ?: return
    val tag = IntentCompat.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag::class.java)
    val text = intent.dataString ?: IntentCompat.getParcelableArrayExtra(intent, NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
      ?.firstOrNull()?.let { it as? NdefMessage }?.records?.firstOrNull()?.toUri()?.toString()
    val coin = CoinTag.parse(text)
    when {
      tag != null && (coin == null || model.coin.value is WalletViewModel.CoinState.Ready) -> tappedTag.value = tag
      coin != null -> incomingCoin.value = coin
      else -> PaymentRequest.parse(text)?.let { incoming.value = it }
    }
  }
}
