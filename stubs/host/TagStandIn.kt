// Stands in for an NFC tag held to the phone, part of the host's part of the start command: an NTAG215 (NDEF, 504
// bytes, writable), blank or carrying a coin, made as Robolectric makes its mock tags (Tag.createMockTag), and handed
// to the app as the NFC service does: through the PendingIntent of the app's foreground dispatch. Robolectric plays
// no NDEF tag (its Ndef.connect() leaves the tag unconnected, and a mock tag has no tag service behind it), so a write
// fails with Ndef's own message ("Call connect() first!").
package xyz.raldavex.wallet

import android.app.Activity
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.security.SecureRandom
import org.robolectric.Shadows.shadowOf
import xyz.raldavex.wallet.data.CoinTag

object TagStandIn {
    /** Holds a tag to the phone: blank when [uri] is empty, else carrying [uri] as its one record. */
    fun hold(activity: Activity, uri: String) {
        val message = uri.takeIf { it.isNotEmpty() }?.let { NdefMessage(NdefRecord.createUri(it)) }
        val ndef = Bundle().apply {
            putParcelable(Ndef.EXTRA_NDEF_MSG, message)
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, CoinTag.NTAG215_CAPACITY)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        val id = ByteArray(7).also { SecureRandom().nextBytes(it) }
        val tag = Tag.createMockTag(id, intArrayOf(TagTechnology.NDEF), arrayOf(ndef), 0L)
        // A foreground dispatch with no filters takes every tag as ACTION_TAG_DISCOVERED.
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        check(nfc.enabledActivity == activity) { "the app is not taking tags now" }
        val found = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id)
        message?.let { found.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(it)) }
        // The activity it starts reaches the app as the host's part hands over every started intent of the app's.
        nfc.intent.send(activity, 0, found)
    }
}
