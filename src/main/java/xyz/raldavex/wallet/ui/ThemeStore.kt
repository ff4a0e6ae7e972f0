/*
 * Holds the app's appearance settings in memory as a StateFlow and mirrors them to a private
 * SharedPreferences file. init loads the stored mode and palette, replacing the defaults, so it
 * needs to run before the UI reads settings; until then collectors see SYSTEM and CYAN. setMode
 * and setPalette update the flow first and then rewrite both keys. Observers such as SigilTheme
 * therefore react at once, while the write to storage is only queued.
 */
package xyz.raldavex.wallet.ui

import android.content.Context
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persisted appearance settings: light/dark/system mode and an accent palette. */
object ThemeStore {

    enum class Mode { SYSTEM, LIGHT, DARK }

    /**
     * swatch is an ARGB color held as a Long; label is the name shown to the user.
     */
    enum class Palette(val label: String, val swatch: Long) {
        CYAN("Cyan", 0xFF22D3EE),
        VIOLET("Violet", 0xFFC084FC),
        GOLD("Gold", 0xFFFBBF24),
        EMERALD("Emerald", 0xFF34D399),
        ROSE("Rose", 0xFFFB7185),
        SLATE("Slate", 0xFF94A3B8),
        DYNAMIC("Wallpaper", 0x00000000),
    }

    data class Settings(
        val mode: Mode = Mode.SYSTEM,
        val palette: Palette = Palette.CYAN,
    )

    /** Material You scheme generation needs Android 12 (API 31). */
    val dynamicAvailable: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * Settings is a data class, so assigning a value equal to the current one does not emit again
     * to collectors.
     */
    private val _settings = MutableStateFlow(Settings())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    fun init(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key becomes an empty string, and valueOf throws on that or on any unknown
        // name; runCatching turns the throw into the default, so a stored "TEAL" loads as SYSTEM.
        val mode = runCatching { Mode.valueOf(prefs.getString(KEY_MODE, null) ?: "") }
            .getOrDefault(Mode.SYSTEM)
        val palette = runCatching { Palette.valueOf(prefs.getString(KEY_PALETTE, null) ?: "") }
            .getOrDefault(Palette.CYAN)
        // A pinned wallpaper palette falls back gracefully on pre-S devices.
        val safePalette = if (palette == Palette.DYNAMIC && !dynamicAvailable) Palette.CYAN else palette
        _settings.value = Settings(mode, safePalette)
    }

    fun setMode(ctx: Context, mode: Mode) {
        _settings.value = _settings.value.copy(mode = mode)
        persist(ctx)
    }

    fun setPalette(ctx: Context, palette: Palette) {
        // On devices below API 31 the call is silently ignored: neither the flow nor storage
        // changes.
        if (palette == Palette.DYNAMIC && !dynamicAvailable) return
        _settings.value = _settings.value.copy(palette = palette)
        persist(ctx)
    }

    /**
     * Writes both keys from the current value every time; apply() queues the disk write without
     * blocking the caller.
     */
    private fun persist(ctx: Context) {
        val s = _settings.value
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_MODE, s.mode.name)
            .putString(KEY_PALETTE, s.palette.name)
            .apply()
    }

    private const val PREFS = "sigil-theme"
    private const val KEY_MODE = "mode"
    private const val KEY_PALETTE = "palette"
}
