/*
 * Turns a string into a QR code bitmap. ZXing encodes the text into a bit matrix, which is copied
 * row by row into an ARGB pixel array and then into a new Bitmap.
 */
package xyz.raldavex.wallet.ui

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Tiny QR generator (ZXing core). */
object Qr {
    fun encode(text: String, sizePx: Int, dark: Int = 0xFF000000.toInt(), light: Int = 0xFFFFFFFF.toInt()): Bitmap {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // ZXing can return a matrix larger than sizePx when the code needs more modules, so later
        // steps read the matrix's own size.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            // Row-major index: with w = 200, pixel (5, 3) lands at 3*200+5 = 605.
            val off = y * w
            for (x in 0 until w) {
                pixels[off + x] = if (matrix.get(x, y)) dark else light
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, w, 0, 0, w, h)
        }
    }
}
