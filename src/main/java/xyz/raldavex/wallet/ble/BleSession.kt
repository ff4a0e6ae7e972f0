package xyz.raldavex.wallet.ble

import org.json.JSONObject
import xyz.raldavex.wallet.core.SigilCore
import xyz.raldavex.wallet.data.CoinTag
import java.security.SecureRandom

/**
 * One BLE link.  Owns framing, the hello, the ephemeral key and the sealed
 * session with its confirmation code.
 *
 * [role] is an argument, never derived from the GATT role.
 *
 * Pure given the native core: no `android.bluetooth` here.
 *
 * **Invalidation.**  [eph] is destroyed on use, the link
 * state is one-way, and any failure marks the session dead -- a new link
 * means a new `BleSession`.
 */
class BleSession(
    /** Passed to the core's link derivation. */
    val role: Int,
    private val me: BleIdentity,
    /** Clamped to 23..517; update via [mtu] once the platform negotiates. */
    mtu: Int,
    /** Native-core bridge, injected so the protocol is testable on the host JVM.
     *  Defaults to the real core. */
    private val core: CoreBridge = CoreBridge.Native,
) {

  /** The native-core functions this needs. */
  interface CoreBridge {
    fun ephemeral(): ByteArray
    fun linkMaterial(role: Int, mySk: ByteArray, peerEpk: ByteArray): ByteArray

    object Native : CoreBridge {
      override fun ephemeral() = SigilCore.bleEphemeral()
      override fun linkMaterial(role: Int, mySk: ByteArray, peerEpk: ByteArray) =
          SigilCore.bleLinkMaterial(role, mySk, peerEpk)
    }
  }

  /** Current negotiated ATT payload size. */
  var mtu: Int = mtu.coerceIn(Frame.MIN_MTU, Frame.MAX_MTU)
    set(v) { field = v.coerceIn(Frame.MIN_MTU, Frame.MAX_MTU) }

  /**
   * Bytes 0..31 are the secret half handed to linkMaterial and 32..63 the public half sent in the
   * hello; null once the link is derived.
   */
  private var eph: ByteArray? = core.ephemeral()
  private var link: Link? = null
  var dead: String? = null
    private set

  /** Public half of our ephemeral key, hex; sent in our own hello. */
  private val myEpkHex: String = SigilBle.hex(eph!!.copyOfRange(32, 64))

  /** The peer's hello, once exchanged. */
  var peer: Hello? = null
    private set

  /** The confirmation code, or null before the link is established. */
  val sas: String? get() = link?.sas
  val isLinked: Boolean get() = link != null

  private val rx = Frame.Reassembler(MAX_MESSAGE_LEN)
  /**
   * Starts in 1..0xFFFE (nextInt gives 0..0xFFFD, plus one) so ids never start at zero.
   */
  private var nextMsgId = 1 + SecureRandom().nextInt(0xFFFE)

  /** Our own hello, as staged into INFO and sent at start. */
  fun hello(): Hello = Hello(
      v = SigilBle.PROTOCOL_VERSION, net = SigilBle.NETWORK, addr = me.addr,
      pkShield = me.pkShield, pkEnc = me.pkEnc, epk = myEpkHex,
      name = me.name, caps = me.caps, mtu = mtu,
  )

  /** The value to stage into the peer's INFO characteristic. */
  fun infoBytes(): ByteArray = BleMsg.HelloMsg(hello()).toBytes()

  // --- link establishment -----------------------------------------------------

  /** Validate the peer's hello and derive the link.  Idempotent-by-failure:
   *  a second call throws because the ephemeral is gone. */
  fun onInfo(info: ByteArray): BleEvent.PeerHello {
    val msg = BleMsg.fromBytes(info)
    val h = (msg as? BleMsg.HelloMsg)?.hello
        ?: error("INFO was not a hello")
    // A missing mtu keeps ours; a present one still goes through the 23..517 clamp.
    h.mtu?.let { mtu = it }
    return establish(h)
  }

  /** Encode this session's first outgoing message (the hello).  NOT sealed. */
  fun start(): List<ByteArray> = frames(byteArrayOf(ENV_PLAIN) + infoBytes())

  private fun establish(h: Hello): BleEvent.PeerHello {
    // Version and network are checked before the ephemeral is taken, and any failure here marks
    // the session dead.
    if (h.v != SigilBle.PROTOCOL_VERSION) throw die("peer protocol v${h.v} ≠ v1")
    if (h.net != SigilBle.NETWORK)     throw die("peer network ${h.net} ≠ sigil-g2")
    val e = eph ?: throw die("hello already exchanged")
    // Cleared before derivation, so the key cannot be used for a second link.
    eph = null
    val mat = core.linkMaterial(role, e.copyOfRange(0, 32), SigilBle.unhex(h.epk))
    // The secret half is zeroed once the link material exists.
    e.fill(0)
    link = Link(mat)
    peer = h
    return BleEvent.PeerHello(h, link!!.sas)
  }

  /**
   * Returned rather than thrown so callers can write "throw die(...)" or use it after an elvis
   * operator.
   */
  private fun die(why: String): IllegalStateException {
    dead = why
    return IllegalStateException(why)
  }

  // --- outbound ---------------------------------------------------------------

  private fun frames(payload: ByteArray): List<ByteArray> {
    val id = nextMsgId
    // Wraps 0xFFFF back to 1, skipping zero.
    nextMsgId = if (nextMsgId >= 0xFFFF) 1 else nextMsgId + 1
    return Frame.encode(id, payload, mtu)
  }

  private fun sealed(m: BleMsg): List<ByteArray> {
    // A dead session never seals another message, even if a link exists.
    dead?.let { error("session is dead: $it") }
    val l = link ?: error("link not established yet")
    return frames(byteArrayOf(ENV_SEALED) + l.seal(m.toBytes()))
  }

  private fun peerCan(cap: String) {
    // Peer is only set together with the link, so this also requires an established link.
    val p = peer ?: error("link not established yet")
    check(cap in p.caps) { "peer cannot take a $cap" }
  }

  fun sendCoin(coin: CoinTag, memo: String? = null): Pair<String, List<ByteArray>> {
    peerCan(SigilBle.CAP_COIN)
    require(coin.network in CoinTag.ACCEPTED_NETWORKS) { "coin is for ${coin.network}" }
    val id = ByteArray(4).also { SecureRandom().nextBytes(it) }.let { SigilBle.hex(it) }
    return id to sealed(BleMsg.Coin(id, coin.toUri(), memo))
  }

  /** Acknowledge a received coin. */
  fun ackCoin(id: String, ok: Boolean, err: String? = null) =
      sealed(BleMsg.CoinAck(id, ok, err))

  fun sendRequest(uri: String): List<ByteArray> {
    peerCan(SigilBle.CAP_REQUEST)
    return sealed(BleMsg.Request(uri))
  }

  fun sendRelay(body: JSONObject): Pair<String, List<ByteArray>> {
    peerCan(SigilBle.CAP_RELAY)
    val id = ByteArray(4).also { SecureRandom().nextBytes(it) }.let { SigilBle.hex(it) }
    return id to sealed(BleMsg.Relay(id, body))
  }

  fun ackRelay(id: String, ok: Boolean, txid: String? = null, err: String? = null) =
      sealed(BleMsg.RelayAck(id, ok, txid, err))

  fun bye(): List<ByteArray> = sealed(BleMsg.Bye)

  // --- inbound ----------------------------------------------------------------

  /** Feed one received ATT write.  A bad envelope or message is a hard stop. */
  fun onChunk(chunk: ByteArray): BleStep {
    val out = BleStep()
    // Once dead, chunks are not reassembled; every call reports the same Fatal again.
    dead?.let { out.events.add(BleEvent.Fatal(it)); return out }
    val payload = rx.push(chunk)
    // Null means the message is still incomplete.
    if (payload == null) return out
    onMessage(payload, out)
    return out
  }

  /** Progress for an in-flight message, for a progress bar. */
  fun receiveProgress(msgId: Int): Pair<Int, Int>? = rx.progress(msgId)

  private fun fatal(out: BleStep, why: String) {
    dead = why
    out.events.add(BleEvent.Fatal(why))
  }

  private fun onMessage(payload: ByteArray, out: BleStep) {
    // An empty payload is ignored rather than fatal.
    if (payload.isEmpty()) return
    val env = payload[0]
    val body = payload.copyOfRange(1, payload.size)
    when {
      env == ENV_PLAIN && link == null -> {
        // A parse error here is reported as "not a hello".
        val m = runCatching { BleMsg.fromBytes(body) }.getOrNull()
        val h = (m as? BleMsg.HelloMsg)?.hello
        if (h == null) { fatal(out, "first message was not a hello"); return }
        runCatching { establish(h) }
            .onSuccess { out.events.add(it) }
            .onFailure { fatal(out, it.message ?: "bad hello") }
      }

      // After the link, cleartext is never accepted.
      env == ENV_PLAIN          -> fatal(out, "plaintext after link")

      env == ENV_SEALED && link == null -> fatal(out, "sealed message before hello")

      env == ENV_SEALED -> {
        // Only SecurityException is mapped to fatal here; a parse failure of the opened bytes is
        // fatal for any Exception.
        val opened = try { link!!.open(body) }
            catch (e: SecurityException) { fatal(out, "open failed: ${e.message}"); return }
        val m = try { BleMsg.fromBytes(opened) }
            catch (e: Exception) { fatal(out, "bad sealed message: ${e.message}"); return }
        onSealed(m, out)
      }

      else -> fatal(out, "unknown envelope $env")
    }
  }

  private fun onSealed(m: BleMsg, out: BleStep) {
    when (m) {
      is BleMsg.HelloMsg -> fatal(out, "second hello")

      is BleMsg.Coin -> {
        // Coins that do not parse or are for a network outside the accepted
        // list are refused on the wire.
        val coin = CoinTag.parse(m.uri)
        if (coin == null) refuseCoin(m.id, "not a coin", out)
        else if (coin.network !in CoinTag.ACCEPTED_NETWORKS)
          refuseCoin(m.id, "coin is for ${coin.network}, not sigil-g2", out)
        else out.events.add(BleEvent.CoinReceived(m.id, coin, m.memo))
      }
      is BleMsg.CoinAck  -> out.events.add(BleEvent.CoinAcked(m.id, m.ok, m.err))
      is BleMsg.Request  -> out.events.add(BleEvent.RequestReceived(m.uri))
      is BleMsg.Relay    -> out.events.add(BleEvent.RelayReceived(m.id, m.body))
      is BleMsg.RelayAck -> out.events.add(BleEvent.RelayAcked(m.id, m.ok, m.txid, m.err))
      BleMsg.Bye         -> out.events.add(BleEvent.Bye)
    }
  }

  /** Unsupported coins are refused on the wire, not just dropped locally.
   *  If the ack cannot be built, the refusal is still surfaced as an event. */
  private fun refuseCoin(id: String, reason: String, out: BleStep) {
    // The refusal is sealed back to the peer when possible; the event is added either way.
    runCatching { ackCoin(id, false, reason) }.getOrNull()?.let { out.outgoing.addAll(it) }
    out.events.add(BleEvent.CoinRefused(id, reason))
  }

  companion object {
    /** `payload[0]` of a message.  `0` = cleartext and legal
     *  ONLY for the hello, which must also be the first message of the link. */
    const val ENV_PLAIN: Byte = 0x00
    /**
     * The rest of the payload is sealed by the link and is valid only after the hello.
     */
    const val ENV_SEALED: Byte = 0x01

    /** Largest reassembled message accepted. */
    const val MAX_MESSAGE_LEN = 1 shl 20
  }
}
