/*
 * Holds the app's fixed color palette as Compose Color constants in one object, read by the dark
 * Material color scheme and the gradient lists in this theme package. Each value is a 32-bit ARGB
 * literal whose leading FF byte makes it fully opaque.
 */
package id.aldetec.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Several names share one value yet stay separate constants, so editing one leaves its twin
 * unchanged: SurfaceMuted and SurfaceSoft, Background and SurfacePage, InfoStart and Primary.
 */
object AldetecColors {
    val Primary = Color(0xFF1268C4)
    val PrimaryDark = Color(0xFF0B4F98)
    val PrimaryLight = Color(0xFF2678D2)

    val Background = Color(0xFF111315)
    val Surface = Color(0xFF181B1E)
    val SurfaceMuted = Color(0xFF202428)
    val SurfaceSelected = Color(0xFF1D2D3C)
    val SurfaceSoft = Color(0xFF202428)
    val SurfaceInfo = Color(0xFF1C3040)

    val TextPrimary = Color(0xFFF2F5F7)
    val TextMuted = Color(0xFFA3ADB7)
    val TextOnPrimary = Color(0xFFE0EEFA)
    val TextDisabled = Color(0xFF747E87)

    val Success = Color(0xFF16B89A)
    val SuccessDark = Color(0xFF3BD5AE)
    val SuccessLight = Color(0xFF53E2B5)
    val SuccessMint = Color(0xFF8FF0CD)
    val SuccessBg = Color(0xFF16352F)

    val Error = Color(0xFFFF8585)
    val ErrorBg = Color(0xFF3B2124)

    val Warning = Color(0xFFFFD166)
    val WarningBg = Color(0xFF3A2D17)
    val WarningSoft = Color(0xFF30271B)
    val WarningText = Color(0xFFF0B460)

    /**
     * Border, BorderSubtle, BorderSoft and SurfaceOutlineMuted hold the same value; the theme's
     * outline role reads Border.
     */
    val Border = Color(0xFF30383F)
    val BorderCard = Color(0xFF2B3338)
    val BorderSubtle = Color(0xFF30383F)
    val BorderSoft = Color(0xFF30383F)
    val BorderField = Color(0xFF3A434A)
    val Divider = Color(0xFF2A3035)

    val SurfaceOutlineMuted = Color(0xFF30383F)

    val SurfacePage = Color(0xFF111315)
    val SurfaceSelectedStrong = Color(0xFF294359)
    val SurfaceSelectedMuted = Color(0xFF27313A)
    val SurfaceSelectedSoft = Color(0xFF222C34)

    val ProductAccentSoft = Color(0xFF2D2533)

    val AccentWallet = Color(0xFF29B899)
    val AccentWithdraw = Color(0xFFF09B56)
    val AccentProduct = Color(0xFF5BA5EE)
    val AccentHistory = Color(0xFF7AAEDB)

    /**
     * Each Start and End pair is placed in that order into a list in AldetecGradients.
     */
    val InfoStart = Color(0xFF1268C4)
    val InfoEnd = Color(0xFF0EA5A8)

    val ProductStart = Color(0xFF1C2A36)
    val ProductEnd = Color(0xFF242634)

    val CategoryStart = Color(0xFF1B2B38)
    val CategoryEnd = Color(0xFF212B32)
}
