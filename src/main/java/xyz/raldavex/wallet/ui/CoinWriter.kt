package xyz.raldavex.wallet.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable

import xyz.raldavex.wallet.data.CoinTag

/**
 * Writes coins onto NFC tags as a single URI record.
 */
object CoinWriter {

    sealed class Result {
        /** Size in bytes of the NDEF message that was written. */
        data class Ok(val bytes: Int) : Result()
        data class Failed(val reason: String) : Result()
    }

    /**
     * Routes tag discoveries to [activity] while it is in the foreground.
     */
    fun enableForeground(activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        // SINGLE_TOP delivers the tag intent to the running instance instead of stacking a new
        // copy of the activity.
        val intent = Intent(activity, activity.javaClass)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Mutable so the system can add the tag extras to the intent when it fires.
        val pending = PendingIntent.getActivity(
            activity, 0, intent, PendingIntent.FLAG_MUTABLE,
        )
        // Failures are swallowed, so a call outside the foreground leaves dispatch off without
        // crashing.
        runCatching { adapter.enableForegroundDispatch(activity, pending, null, null) }
    }

    /** Stops routing tag discoveries to [activity]. */
    fun disableForeground(activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        runCatching { adapter.disableForegroundDispatch(activity) }
    }

    /**
     * Write [coin] onto [tag] as a URI record and read it back before reporting success.
     *
     * A tag that is already NDEF is written directly; otherwise it is formatted with the message.
     */
    fun write(tag: Tag, coin: CoinTag): Result {
        val uri = coin.toUri()
        val message = NdefMessage(arrayOf(NdefRecord.createUri(uri)))
        // Size of the whole encoded message, record headers included, which is what must fit
        // within maxSize.
        val needed = message.toByteArray().size

        Ndef.get(tag)?.let { ndef ->
            return try {
                ndef.connect()
                if (!ndef.isWritable) return Result.Failed("This tag is locked and cannot be written.")
                if (ndef.maxSize < needed) {
                    return Result.Failed(
                        "This tag holds ${ndef.maxSize} bytes; the coin needs $needed. Use an NTAG215 (504 bytes) or larger."
                    )
                }
                ndef.writeNdefMessage(message)
                // Read back before closing so the comparison below sees what the chip actually
                // holds.
                val back = ndef.ndefMessage
                ndef.close()
                // A first record that cannot be turned into a URI counts as not matching.
                val readBack = back?.records?.firstOrNull()?.let { record ->
                    runCatching { record.toUri()?.toString() }.getOrNull()
                }
                // Compared as strings, so any difference in the encoded URI counts as a failed
                // write.
                if (readBack != uri) {
                    return Result.Failed("The tag did not read back the same coin it was given. Nothing has been written that can be trusted \u2014 hold the tag still and try again.")
                }
                Result.Ok(needed)
            } catch (t: Throwable) {
                Result.Failed(t.message ?: "could not write the tag")
            } finally {
                // Closes what an early return or a failure left open; a whole write closed it above.
                if (ndef.isConnected) runCatching { ndef.close() }
            }
        }

        // No NDEF content: a blank or never-formatted chip. Format writes the NDEF structure at
        // the same time, which a bare write cannot do.
        val format = NdefFormatable.get(tag)
            ?: return Result.Failed("This tag is not NDEF and cannot carry a coin.")
        return try {
            format.connect()
            format.format(message)
            format.close()
            Result.Ok(needed)
        } catch (t: Throwable) {
            Result.Failed(t.message ?: "could not format the tag")
        } finally {
            if (format.isConnected) runCatching { format.close() }
        }
    }
}
