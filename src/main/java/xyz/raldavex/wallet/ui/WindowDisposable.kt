package xyz.raldavex.wallet.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/** Clears FLAG_SECURE from [window] when the effect leaves the composition. */
class WindowDisposable(private val window: Window?) : DisposableEffectResult {
    /**
     * Does nothing for a null window; otherwise clears the flag whoever set it.
     */
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
