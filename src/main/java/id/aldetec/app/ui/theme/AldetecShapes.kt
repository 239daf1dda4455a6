/*
 * Defines reusable rounded-corner shapes, most with a fixed dp corner radius from 8 to 26.
 */
package id.aldetec.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AldetecShapes {
    /**
     * The Int argument is a percent, so each corner is half the shorter side and the ends turn
     * fully round at any size.
     */
    val Pill = RoundedCornerShape(50)
    val Tiny = RoundedCornerShape(8.dp)
    val Compact = RoundedCornerShape(9.dp)
    val Badge = RoundedCornerShape(10.dp)
    val Inline = RoundedCornerShape(11.dp)
    val ControlSmall = RoundedCornerShape(12.dp)
    val Button = RoundedCornerShape(13.dp)
    val Input = RoundedCornerShape(14.dp)
    val ButtonLarge = RoundedCornerShape(15.dp)
    val CardSmall = RoundedCornerShape(16.dp)
    val Tile = RoundedCornerShape(18.dp)
    val Card = RoundedCornerShape(20.dp)
    val CardLg = RoundedCornerShape(22.dp)
    val Card23 = RoundedCornerShape(23.dp)
    val CardXl = RoundedCornerShape(24.dp)
    val Hero = RoundedCornerShape(26.dp)
}
