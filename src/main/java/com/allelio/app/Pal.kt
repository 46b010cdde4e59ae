package com.allelio.app

import androidx.compose.ui.graphics.Color

/** Fixed app palette. */
object Pal {
    /**
     * Values are 0xAARRGGBB; a leading FF means fully opaque.
     */
    val bg = Color(0xFF0A0F1A)
    val bgTop = Color(0xFF15233D)
    val surface = Color(0xFF101828)
    val surface2 = Color(0xFF152038)
    val surface3 = Color(0xFF17223A)
    val field = Color(0xFF0E1626)
    /**
     * Alpha bytes below FF keep these lines translucent over any surface.
     */
    val line = Color(0x24A0B4D2)
    val lineStrong = Color(0x38A0B4D2)
    val text = Color(0xFFE8EEF8)
    val muted = Color(0xFF9DAECB)
    val faint = Color(0xFF8EA0BD)
    val dim = Color(0xFF5E6F8C)
    // Semantic tones (warn / error / ok): distinct fill + readable text colors.
    val warn = Color(0xFFF5A524); val warnText = Color(0xFFF5C46B)
    val danger = Color(0xFFFF6B6B); val dangerText = Color(0xFFFF8A8A)
    val ok = Color(0xFF3DDC97); val okText = Color(0xFF6BE8B2)
    val onAccent = Color(0xFF04121F)        // content ON the accent
}
