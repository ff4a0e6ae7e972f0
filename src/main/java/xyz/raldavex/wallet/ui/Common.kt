/*
 * Holds small composables shared by the screens: a dismissable notice, a full-screen busy scrim,
 * an effect that marks the window secure, a section heading, a state label for activity entries
 * and an address shortener. Every colour comes from `MaterialTheme.colorScheme`, so each piece
 * follows the app theme. None of them holds its own state, apart from the remembered interaction
 * source in `BusyOverlay` and the window effect in `SecureScreen`.
 */
package xyz.raldavex.wallet.ui

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import xyz.raldavex.wallet.data.ActivityState

/** A notice with an OK button: an error on the error colours, anything else on the secondary ones. */
@Composable
fun Banner(text: String, error: Boolean, onDismiss: () -> Unit) {
    // The `error` flag picks both the container colour here and the matching text colour below, so
    // the text and its background always come from the same pair.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
    ) {
        // The text takes weight 1f, so it fills whatever width the OK button leaves and wraps
        // rather than pushing the button out of the row.
        Row(Modifier.padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                Modifier.weight(1f).padding(vertical = 10.dp),
                color = if (error) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onDismiss, content = OkButtonText)
        }
    }
}

/** A scrim over the whole screen with a spinner and [text]; taps do not reach what lies under it. */
@Composable
fun BusyOverlay(text: String) {
    // The empty click handler with a null indication swallows taps without showing a ripple. The
    // interaction source is remembered so it survives recomposition.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(remember { MutableInteractionSource() }, null) {},
        contentAlignment = Alignment.Center,
    ) {
        Surface(shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp) {
            Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(14.dp))
                Text(text, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/** Keeps screenshots and the app switcher's preview off the window while it is composed. */
@Composable
fun SecureScreen() {
    // `LocalActivity` can be null when there is no hosting activity. The window is then null, and
    // the safe calls skip adding the flag.
    val window = LocalActivity.current?.window
    // Keyed on the window, so the effect runs again if the window changes.
    // `WindowDisposable(window)` is the value the effect hands back as its dispose result.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        WindowDisposable(window)
    }
}

/**
 * The padding is chained after the caller's modifier, so the two add up. Home passes top = 14.dp,
 * which together with the 10.dp here gives 24.dp above the title.
 */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.padding(top = 10.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** A small coloured label for an activity entry's state. */
@Composable
fun StatePill(state: ActivityState) {
    // The `when` must cover every `ActivityState`, so adding a value to that enum stops this from
    // compiling until it gets a label and colour.
    val (label, color) = when (state) {
        ActivityState.SIGNED -> "Signed" to MaterialTheme.colorScheme.surfaceVariant
        ActivityState.SUBMITTED -> "Sent" to MaterialTheme.colorScheme.secondaryContainer
        ActivityState.CONFIRMED -> "Confirmed" to MaterialTheme.colorScheme.primaryContainer
        ActivityState.FAILED -> "Failed" to MaterialTheme.colorScheme.errorContainer
    }
    // The Int form of `RoundedCornerShape` is a percentage, and 50 rounds the short sides fully
    // into a pill.
    Surface(shape = RoundedCornerShape(50), color = color) {
        Text(label, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/** The first eight and last six characters of an address; a short text stays whole. */
fun String.shortAddress(): String = if (length <= 16) this else "${take(8)}…${takeLast(6)}"
