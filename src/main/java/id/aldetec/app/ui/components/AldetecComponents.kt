/*
 * Provides two shared Compose pieces: a full-width card that stacks its content in a padded
 * column, and a full-width colored banner for status text. Both take their look from AldetecColors
 * and AldetecShapes, and the banner picks its colors by StatusType.
 */
package id.aldetec.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.aldetec.app.ui.theme.AldetecColors
import id.aldetec.app.ui.theme.AldetecShapes

/**
 * Card surface with an optional 1dp border.
 */
@Composable
fun AldetecCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    elevation: Dp = 1.dp,
    showBorder: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Passing null instead of a zero-width stroke leaves the Surface with no border at all.
    val borderStroke: BorderStroke? =
        if (showBorder) BorderStroke(1.dp, AldetecColors.Border) else null

    // Only the shadow follows the elevation parameter, because tonal elevation is fixed at zero.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = AldetecShapes.Card,
        color = AldetecColors.Surface,
        tonalElevation = 0.dp,
        shadowElevation = elevation,
        border = borderStroke,
    ) {
        // The caller's modifier goes to the Surface and the inner padding is applied here, so the
        // children get 12dp gaps inside that padding.
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Inline status banner; shows nothing for a null or blank message.
 */
@Composable
fun StatusBanner(
    message: String?,
    type: StatusType = StatusType.Error,
    modifier: Modifier = Modifier,
) {
    // Returning early draws nothing, so null, empty or whitespace-only text takes up no space.
    if (message.isNullOrBlank()) return

    // Each type maps to a background and text color pair, so Success gives SuccessDark text on
    // SuccessBg.
    val (bg, fg) = when (type) {
        StatusType.Error -> AldetecColors.ErrorBg to AldetecColors.Error
        StatusType.Success -> AldetecColors.SuccessBg to AldetecColors.SuccessDark
        StatusType.Warning -> AldetecColors.WarningBg to AldetecColors.Warning
        StatusType.Info -> AldetecColors.SurfaceInfo to AldetecColors.Primary
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = AldetecShapes.Input,
        color = bg,
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = fg,
            fontSize = 13.sp,
        )
    }
}
