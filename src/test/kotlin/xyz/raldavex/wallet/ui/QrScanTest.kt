/*
 * Round-trips a payment URI through Qr.encode and QrScan.decode on a simulated camera luminance
 * plane.
 */
package xyz.raldavex.wallet.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.raldavex.wallet.data.PaymentRequest
import java.math.BigInteger

@RunWith(RobolectricTestRunner::class)
class QrScanTest {
    @Test
    fun readsThePaymentCodeOfAQrThatQrMade() {
        val code = PaymentRequest("ab".repeat(32), BigInteger("150000000"), message = "lunch", pkShield = "cd".repeat(32)).toUri()
        val qr = Qr.encode(code, 300)
        val w = qr.width
        val px = IntArray(w * qr.height).also { qr.getPixels(it, 0, w, 0, 0, w, qr.height) }
        // A camera frame's luminance plane: a byte a pixel, its rows padded out to a longer stride.
        val stride = w + 24
        // Black pixels, whose low colour byte is zero, become 0, and everything else, padding
        // included, becomes -1, which is 0xFF luminance.
        val y = ByteArray(stride * qr.height) { i -> if (i % stride < w && (px[i / stride * w + i % stride] and 0xff) == 0) 0 else -1 }
        assertEquals(code, QrScan.decode(y, stride, w, qr.height))
        // An all-white frame holds no code, so decode returns null.
        assertNull(QrScan.decode(ByteArray(stride * qr.height) { -1 }, stride, w, qr.height))
    }
}
