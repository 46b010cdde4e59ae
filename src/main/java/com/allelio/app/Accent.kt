/*
 * Bundles a string resource id naming the accent with five colors that go with it.
 */
package com.allelio.app

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

class Accent(
    @StringRes val name: Int,
    val light: Color,
    val mid: Color,
    val dark: Color,
    val tint: Color,
    val soft: Color,
)
