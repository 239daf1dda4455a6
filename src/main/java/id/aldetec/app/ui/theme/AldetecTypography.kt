/*
 * Plain integer text sizes with no unit attached, largest to smallest.
 */
package id.aldetec.app.ui.theme

object AldetecTypography {
    const val HeadlineSize = 24
    const val TitleSize = 18
    const val SubtitleSize = 15
    const val BodySize = 13
    const val CaptionSize = 11
}
