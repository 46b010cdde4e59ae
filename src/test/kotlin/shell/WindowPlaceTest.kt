/*
 * Checks that WindowPlace saves the window's floating bounds to window.txt in Desk.dataDir and
 * loads them back fitted to the screen, with user.home moved to a temporary folder first.
 */
package shell

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.allelio.desktop.Desk
import com.allelio.desktop.WindowPlace
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.BeforeClass
import org.junit.Test

class WindowPlaceTest {
    companion object {
        @BeforeClass @JvmStatic fun home() {
            System.setProperty("user.home", kotlin.io.path.createTempDirectory("allelio-shell").toString())
        }
    }

    private val file get() = File(Desk.dataDir, "window.txt")
    /**
     * Turns a loaded place into x, y, width and height, or null when load returns none.
     */
    private fun place() = WindowPlace.load()?.let { listOf(it.x, it.y, it.w, it.h) }

    @Test fun savesTheFloatingPlaceAndLoadsItBack() {
        // The dp values come back as the whole numbers 30, 40, 500 and 600.
        WindowPlace.save(WindowState(position = WindowPosition(30.dp, 40.dp), size = DpSize(500.dp, 600.dp)))
        assertEquals(listOf(30, 40, 500, 600), place())
        // A maximized window keeps the last floating place.
        WindowPlace.save(WindowState(WindowPlacement.Maximized, position = WindowPosition(0.dp, 0.dp), size = DpSize(900.dp, 700.dp)))
        assertEquals(listOf(30, 40, 500, 600), place())
    }

    @Test fun clampsTheSavedPlaceToTheScreen() {
        // A headless environment throws on the screen bounds, so a fixed 1366 × 728 screen at the
        // origin is used instead.
        val s = try { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds } catch (e: Exception) { Rectangle(0, 0, 1366, 728) }
        file.writeText("-5000,-5000,99999,99999")
        assertEquals(listOf(s.x, s.y, s.width, s.height), place())
        file.writeText("${s.x + s.width + 500},${s.y + s.height + 500},10,10")
        // A 10 × 10 window 500 beyond the bottom-right corner is pulled back to 120 by 80 inside
        // the screen and grown to 400 × 600.
        assertEquals(listOf(s.x + s.width - 120, s.y + s.height - 80, 400, 600), place())
        file.writeText("12,34")
        // Two numbers instead of four give no place at all.
        assertNull(place())
    }
}
