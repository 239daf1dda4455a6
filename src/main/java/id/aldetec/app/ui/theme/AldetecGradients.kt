/*
 * Groups palette colors into ordered lists; the Primary list runs from light through base to dark.
 */
package id.aldetec.app.ui.theme

object AldetecGradients {
    val Primary = listOf(
        AldetecColors.PrimaryLight,
        AldetecColors.Primary,
        AldetecColors.PrimaryDark,
    )

    val Info = listOf(AldetecColors.InfoStart, AldetecColors.InfoEnd)
    val ProductBg = listOf(AldetecColors.ProductStart, AldetecColors.ProductEnd)
    val CategoryBg = listOf(AldetecColors.CategoryStart, AldetecColors.CategoryEnd)
}
