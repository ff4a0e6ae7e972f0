package xyz.raldavex.wallet.ble

/** What one received chunk produced. */
class BleStep {
  /**
   * Events for the caller, plus frames to write back, such as coin refusals.
   */
  val events = ArrayList<BleEvent>()
  val outgoing = ArrayList<ByteArray>()
}
