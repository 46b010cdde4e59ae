package com.allelio.app

import androidx.compose.ui.graphics.Color

/** Fixed app palette. */
object Pal {
    /**
     * Values are 0xAARRGGBB; a leading FF means fully opaque.
     */
    val Bg = Color(0xFF0A0F1A)
    val BgTop = Color(0xFF15233D)
    val Surface = Color(0xFF101828)
    val Surface2 = Color(0xFF152038)
    val Surface3 = Color(0xFF17223A)
    val Field = Color(0xFF0E1626)
    /**
     * Alpha bytes below FF keep these lines translucent over any surface.
     */
    val Line = Color(0x24A0B4D2)
    val LineStrong = Color(0x38A0B4D2)
    val Text = Color(0xFFE8EEF8)
    val Muted = Color(0xFF9DAECB)
    val Faint = Color(0xFF8EA0BD)
    val Dim = Color(0xFF5E6F8C)
    // Semantic tones (warn / error / ok): distinct fill + readable text colors.
    val Warn = Color(0xFFF5A524); val WarnText = Color(0xFFF5C46B)
    val Danger = Color(0xFFFF6B6B); val DangerText = Color(0xFFFF8A8A)
    val Ok = Color(0xFF3DDC97); val OkText = Color(0xFF6BE8B2)
    val OnAccent = Color(0xFF04121F)        // content ON the accent
}
