/*
 * Wraps content in MaterialTheme with a single dark color scheme built from the palette, so
 * Material components read these colors; no light scheme or dynamic color is chosen.
 */
package id.aldetec.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the darkColorScheme defaults; the on-colors for primary, secondary and
 * error are plain white.
 */
private val AldetecDarkColorScheme = darkColorScheme(
    primary = AldetecColors.Primary,
    onPrimary = Color.White,
    primaryContainer = AldetecColors.SurfaceInfo,
    onPrimaryContainer = AldetecColors.PrimaryLight,
    secondary = AldetecColors.Success,
    onSecondary = Color.White,
    background = AldetecColors.Background,
    onBackground = AldetecColors.TextPrimary,
    surface = AldetecColors.Surface,
    onSurface = AldetecColors.TextPrimary,
    error = AldetecColors.Error,
    onError = Color.White,
    outline = AldetecColors.Border,
)

@Composable
fun AldetecTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AldetecDarkColorScheme,
        content = content
    )
}
