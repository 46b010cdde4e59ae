/*
 * Drives ToastBar on a test clock that moves only when told. Two toasts with the same text are
 * queued; one is gone by 3,700 ms and both are gone by 7,000 ms, so each keeps its own time on
 * screen.
 */
package shell

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.allelio.desktop.Desk
import com.allelio.desktop.ToastBar
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test

class ToastBarTest {
    @get:Rule val rule = createComposeRule()

    @Test fun eachToastLeavesAfterItsTimeEvenWithTheSameText() {
        rule.mainClock.autoAdvance = false
        rule.setContent { ToastBar(Modifier) }
        Desk.toasts += listOf("Saved", "Saved")
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("Saved").assertExists()
        rule.mainClock.advanceTimeBy(3200)
        assertEquals(1, Desk.toasts.size)
        rule.mainClock.advanceTimeBy(3300)
        assertEquals(0, Desk.toasts.size)
    }
}
