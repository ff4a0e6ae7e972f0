package xyz.raldavex.wallet.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Reads QR codes from camera frames (ZXing core), the other half of [Qr]. */
object QrScan {
    /**
     * The text of the QR code in a frame's luminance (Y) plane of [width] x [height] pixels whose
     * rows lie [rowStride] bytes apart, or null when the frame holds none that reads.
     */
    fun decode(y: ByteArray, rowStride: Int, width: Int, height: Int): String? {
        val source = PlanarYUVLuminanceSource(y, rowStride, height, 0, 0, width, height, false)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.CHARACTER_SET to "UTF-8")).text
        } catch (e: ReaderException) {
            null
        }
    }
}

/**
 * The camera part of the Pay screen: "Allow camera" until the permission is given, then a preview
 * whose frames are read for a QR code; each new text read goes to [onCode].
 */
@Composable
fun ScanCode(onCode: (String) -> Unit) {
    val ctx = LocalContext.current
    var allowed by remember { mutableStateOf(ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    if (!allowed) {
        OutlinedButton({ ask.launch(Manifest.permission.CAMERA) }, content = PayLambdas.allowCameraButtonContent)
        return
    }
    val latest by rememberUpdatedState(onCode)
    val camera = remember { QrCamera(ctx) { latest(it) } }
    // The frames are 4:3 landscape; the camera turns them upright on the preview, so it is 3:4.
    AndroidView(
        factory = { TextureView(it).apply { surfaceTextureListener = camera } },
        modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(16.dp)),
    )
}

/**
 * The back camera, plain camera2: opened when the preview's surface is there and closed when it
 * goes. Each frame also goes to a small YUV reader on a thread of its own, where [QrScan] reads it.
 */
class QrCamera(ctx: Context, private val onCode: (String) -> Unit) : TextureView.SurfaceTextureListener {
    private val manager = ctx.getSystemService(CameraManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /** The camera thread's handler: the frames are read there, and the camera closed there. */
    private var handler: Handler? = null
    private var reader: ImageReader? = null
    private var device: CameraDevice? = null
    @Volatile private var closed = false
    /** The last text reported, so that a code held in view is reported once. */
    private var last: String? = null

    @SuppressLint("MissingPermission")
    private fun open(preview: Surface) {
        val manager = manager ?: return
        val id = manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: manager.cameraIdList.firstOrNull() ?: return
        closed = false
        val t = HandlerThread("qr-scan").apply { start() }
        val h = Handler(t.looper)
        // acquireLatestImage drops the frames that come while one is being read.
        val r = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 2)
        r.setOnImageAvailableListener({ onFrame(it) }, h)
        handler = h
        reader = r
        manager.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(d: CameraDevice) {
                if (closed) return d.close()
                device = d
                runCatching { startPreview(d, preview, r.surface, h) }
            }

            override fun onDisconnected(d: CameraDevice) = d.close()

            override fun onError(d: CameraDevice, error: Int) = d.close()
        }, h)
    }

    @Suppress("DEPRECATION")
    private fun startPreview(d: CameraDevice, preview: Surface, frames: Surface, h: Handler) {
        val request = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(preview)
            addTarget(frames)
        }.build()
        d.createCaptureSession(listOf(preview, frames), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                runCatching { s.setRepeatingRequest(request, null, h) }
            }

            override fun onConfigureFailed(s: CameraCaptureSession) = Unit
        }, h)
    }

    private fun onFrame(r: ImageReader) {
        if (closed) return
        val image = r.acquireLatestImage() ?: return
        val text = image.use {
            // Plane 0 of YUV_420_888 is the luminance, one byte a pixel.
            val plane = it.planes[0]
            val y = ByteArray(plane.buffer.remaining()).also { b -> plane.buffer.get(b) }
            QrScan.decode(y, plane.rowStride, it.width, it.height)
        }
        if (text != null && text != last) {
            last = text
            main.post { onCode(text) }
        }
    }

    fun close() {
        closed = true
        val h = handler ?: return
        handler = null
        // On the camera thread, after any frame being read, so none is read from a closed reader.
        h.post {
            device?.close()
            device = null
            reader?.close()
            reader = null
            h.looper.quitSafely()
        }
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        st.setDefaultBufferSize(WIDTH, HEIGHT)
        // No camera, or none this app may open: the preview stays blank.
        runCatching { open(Surface(st)) }
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        close()
        return true
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit

    private companion object {
        /** A size every camera offers for both outputs, and plenty for a QR code held close. */
        const val WIDTH = 640
        const val HEIGHT = 480
    }
}
