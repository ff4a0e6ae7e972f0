/*
 * Builds the app's Material 3 color scheme and typography from the mode and palette that
 * ThemeStore publishes, then wraps the content in MaterialTheme. SigilTheme collects
 * ThemeStore.settings as Compose state, so any change to mode or palette recomposes it and picks a
 * new scheme. On Android 12 or later, DYNAMIC uses the platform wallpaper scheme. In every other
 * case, a fixed accent pair from accentFor is laid over shared dark or light neutrals. The same
 * pass also keeps the system bar icon appearance in step with the resolved darkness.
 */
package xyz.raldavex.wallet.ui

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Shared background and surface color for every dark scheme, whatever the palette.
 */
private val SigilInk = Color(0xFF0D1620)

/**
 * Maps each palette to its dark and light accent sets; the when is exhaustive over Palette, so a
 * new enum entry won't compile until it gets a branch here.
 */
private fun accentFor(palette: ThemeStore.Palette): AccentPair = when (palette) {
    // DYNAMIC shares the cyan accents, which SigilTheme falls back to when a wallpaper scheme
    // can't be built below API 31.
    ThemeStore.Palette.DYNAMIC, ThemeStore.Palette.CYAN -> AccentPair(
        Accent(Color(0xFF22D3EE), Color(0xFF00363F), Color(0xFF004E5B), Color(0xFFA5F3FC), Color(0xFF7FD1DE), Color(0xFF003640), Color(0xFF1F4E58), Color(0xFFCFF3FA)),
        Accent(Color(0xFF0E7490), Color(0xFFFFFFFF), Color(0xFFA5F3FC), Color(0xFF002F38), Color(0xFF4A6269), Color(0xFFFFFFFF), Color(0xFFCDE7EF), Color(0xFF051F25)),
    )
    ThemeStore.Palette.VIOLET -> AccentPair(
        Accent(Color(0xFFC084FC), Color(0xFF33076B), Color(0xFF5B21B6), Color(0xFFEDE0FF), Color(0xFFCBB8E8), Color(0xFF322349), Color(0xFF493A61), Color(0xFFE8DDF8)),
        Accent(Color(0xFF7C3AED), Color(0xFFFFFFFF), Color(0xFFEADDFF), Color(0xFF2A0A54), Color(0xFF615A71), Color(0xFFFFFFFF), Color(0xFFE7DEF8), Color(0xFF1D182B)),
    )
    ThemeStore.Palette.GOLD -> AccentPair(
        Accent(Color(0xFFFBBF24), Color(0xFF402D00), Color(0xFF5C4200), Color(0xFFFFDF9E), Color(0xFFD8C4A0), Color(0xFF3B2F15), Color(0xFF52452A), Color(0xFFF5E0BB)),
        Accent(Color(0xFF9A6C00), Color(0xFFFFFFFF), Color(0xFFFFDF9E), Color(0xFF302300), Color(0xFF6B5D3F), Color(0xFFFFFFFF), Color(0xFFF5E0BB), Color(0xFF241A04)),
    )
    ThemeStore.Palette.EMERALD -> AccentPair(
        Accent(Color(0xFF34D399), Color(0xFF00382A), Color(0xFF00513D), Color(0xFFA7F3D0), Color(0xFFB1CCC0), Color(0xFF1D352C), Color(0xFF334B42), Color(0xFFCDE9DC)),
        Accent(Color(0xFF047857), Color(0xFFFFFFFF), Color(0xFFA7F3D0), Color(0xFF002117), Color(0xFF4C635A), Color(0xFFFFFFFF), Color(0xFFCDE9DC), Color(0xFF082019)),
    )
    ThemeStore.Palette.ROSE -> AccentPair(
        Accent(Color(0xFFFB7185), Color(0xFF55081C), Color(0xFF7C2138), Color(0xFFFFD9DE), Color(0xFFE3BDC2), Color(0xFF42292D), Color(0xFF5B3F43), Color(0xFFFFD9DE)),
        Accent(Color(0xFFBE123C), Color(0xFFFFFFFF), Color(0xFFFFD9DE), Color(0xFF400012), Color(0xFF75565B), Color(0xFFFFFFFF), Color(0xFFFFD9DE), Color(0xFF2B1519)),
    )
    ThemeStore.Palette.SLATE -> AccentPair(
        Accent(Color(0xFFCBD5E1), Color(0xFF243141), Color(0xFF3B4858), Color(0xFFE7EDF4), Color(0xFFB8C2CE), Color(0xFF232C36), Color(0xFF39424D), Color(0xFFD4DEEA)),
        Accent(Color(0xFF475569), Color(0xFFFFFFFF), Color(0xFFDBE3ED), Color(0xFF101828), Color(0xFF5B6472), Color(0xFFFFFFFF), Color(0xFFDFE3EA), Color(0xFF171C24)),
    )
}

/**
 * Only the accent roles change per palette; neutrals, outlines and error colors are fixed, so all
 * palettes share one dark backdrop.
 */
private fun darkSchemeWith(a: Accent) = darkColorScheme(
    primary = a.primary,
    onPrimary = a.onPrimary,
    primaryContainer = a.primaryContainer,
    onPrimaryContainer = a.onPrimaryContainer,
    secondary = a.secondary,
    onSecondary = a.onSecondary,
    secondaryContainer = a.secondaryContainer,
    onSecondaryContainer = a.onSecondaryContainer,
    background = SigilInk,
    onBackground = Color(0xFFDCE4E8),
    surface = SigilInk,
    onSurface = Color(0xFFDCE4E8),
    surfaceContainer = Color(0xFF13212A),
    surfaceContainerHigh = Color(0xFF1A2A34),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF3E5661),
    outlineVariant = Color(0xFF273A44),
    surfaceVariant = Color(0xFF1B2A33),
    onSurfaceVariant = Color(0xFFA9C0CA),
)

/**
 * Light counterpart of darkSchemeWith; no error roles are passed, so they keep lightColorScheme's
 * defaults.
 */
private fun lightSchemeWith(a: Accent) = lightColorScheme(
    primary = a.primary,
    onPrimary = a.onPrimary,
    primaryContainer = a.primaryContainer,
    onPrimaryContainer = a.onPrimaryContainer,
    secondary = a.secondary,
    onSecondary = a.onSecondary,
    secondaryContainer = a.secondaryContainer,
    onSecondaryContainer = a.onSecondaryContainer,
    background = Color(0xFFF7FAFB),
    onBackground = Color(0xFF171C1F),
    surface = Color(0xFFF7FAFB),
    onSurface = Color(0xFF171C1F),
    surfaceVariant = Color(0xFFDBE4E8),
    onSurfaceVariant = Color(0xFF3F484C),
    surfaceContainer = Color(0xFFEBEFF1),
    surfaceContainerHigh = Color(0xFFE5EAED),
    outline = Color(0xFF6F797D),
    outlineVariant = Color(0xFFBFC8CC),
)

/** Monospace text style. */
val MonoStyle = TextStyle(fontFamily = FontFamily.Monospace)

/**
 * Starts from Material 3's default type scale and changes only displaySmall; every other style
 * keeps the library default.
 */
private val SigilTypography = Typography().let { base ->
    base.copy(
        displaySmall = base.displaySmall.copy(fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp),
    )
}

/**
 * Must wrap any UI that reads MaterialTheme; the scheme is resolved again on each recomposition,
 * which follows every emission of ThemeStore.settings and, in SYSTEM mode, changes to the device
 * dark setting.
 */
@Composable
fun SigilTheme(content: @Composable () -> Unit) {
    val settings by ThemeStore.settings.collectAsState()
    // Only SYSTEM follows the device setting; DARK and LIGHT ignore it.
    val dark = when (settings.mode) {
        ThemeStore.Mode.DARK -> true
        ThemeStore.Mode.LIGHT -> false
        ThemeStore.Mode.SYSTEM -> isSystemInDarkTheme()
    }
    val context = LocalContext.current
    // This repeats the ThemeStore.dynamicAvailable check, so a DYNAMIC value that reaches settings
    // on an older device still renders, using the cyan accents from accentFor.
    val scheme = if (settings.palette == ThemeStore.Palette.DYNAMIC && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        val pair = accentFor(settings.palette)
        // Example: VIOLET in LIGHT mode gives lightSchemeWith(pair.light), i.e. violet accents
        // over the fixed light neutrals.
        if (dark) darkSchemeWith(pair.dark) else lightSchemeWith(pair.light)
    }

    // Keep the status and navigation bar icons legible against the chosen mode.
    val activity = context as? Activity
    // SideEffect runs after each successful composition, so the bar icons follow every mode
    // change; it does nothing when the context is not itself an Activity.
    SideEffect {
        val window = activity?.window ?: return@SideEffect
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        // Light-appearance bars draw dark icons, which suit a light scheme, so the flag is the
        // inverse of dark.
        insets.isAppearanceLightStatusBars = !dark
        insets.isAppearanceLightNavigationBars = !dark
    }

    MaterialTheme(colorScheme = scheme, typography = SigilTypography, content = content)
}
