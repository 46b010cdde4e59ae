package com.allelio.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File

/** Where the window was and how big it was, so the next start picks
 *  up where we left off instead of a fixed default. */
object WindowPlace {
    /**
     * This is evaluated on each use, so Desk.dataDir is read at the time of the call.
     */
    private val file: File get() = File(Desk.dataDir, "window.txt")

    /** Usable screen area, or a fallback size when it cannot be read. */
    private fun screen(): Rectangle = try {
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    } catch (e: Exception) {
        Rectangle(0, 0, 1366, 728)
    }

    /** Size for a window without a saved place. */
    fun defaultSize(): DpSize {
        val s = screen()
        // On a 1366x728 screen this gives 960 by 720. Neither side goes below 400 by 600.
        return DpSize(
            (minOf(960, s.width - 40)).coerceAtLeast(400).dp,
            (minOf(1040, s.height - 8)).coerceAtLeast(600).dp,
        )
    }

    class Place(val x: Int, val y: Int, val w: Int, val h: Int)

    /** null when there is no readable saved place; the saved values are
     *  clamped to the current screen. */
    fun load(): Place? = try {
        /**
         * The file holds "x,y,w,h". Missing or non-numeric values throw and give null.
         */
        val v = file.readText().trim().split(',').map { it.trim().toInt() }
        val s = screen()
        Place(
            v[0].coerceIn(s.x, s.x + s.width - 120),
            v[1].coerceIn(s.y, s.y + s.height - 80),
            v[2].coerceIn(400, s.width),
            v[3].coerceIn(600, s.height),
        )
    } catch (e: Exception) {
        null
    }

    /** Only a floating window with an absolute position is saved. */
    fun save(state: WindowState) {
        // A maximized or fullscreen close keeps the last floating place on disk.
        if (state.placement != WindowPlacement.Floating) return
        val pos = state.position as? WindowPosition.Absolute ?: return
        try {
            file.writeText("${pos.x.value.toInt()},${pos.y.value.toInt()},${state.size.width.value.toInt()},${state.size.height.value.toInt()}")
        } catch (e: Exception) {
            // losing the place of a window is not worth a crash
        }
    }
}
