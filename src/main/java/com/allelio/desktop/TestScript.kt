package com.allelio.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.awt.ComposeWindow
import com.allelio.app.Car
import com.allelio.app.ObdViewModel
import com.allelio.app.OpenScreen
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.InputMethodEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.text.AttributedString
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay

/**
 * Self-test driver: runs a script of UI actions against the real app.
 *
 * Enabled only when ALLELIO_TEST is set. Clicks and typing go in as Swing
 * events dispatched on the event thread.
 */
object TestScript {
    /** Set by a "car" action. */
    val skip = mutableStateOf(false)

    suspend fun run(window: ComposeWindow, vm: ObdViewModel) {
        // Without ALLELIO_TEST nothing runs, so normal starts never see the script.
        val script = System.getenv("ALLELIO_TEST") ?: return
        delay(1500) // let the first frame settle
        // actions are separated by ';'
        val steps = script.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            // Words are split on spaces, so "type" only gets the first word of its text. A missing
            // or non-numeric argument throws and ends the whole script. An unknown action is
            // ignored.
            val c = step.split(' ').filter { it.isNotEmpty() }
            when (c[0]) {
                "click" -> click(window, c[1].toInt(), c[2].toInt())
                "scroll" -> scroll(window, c[1].toInt(), c[2].toInt(), c[3].toInt())
                "type" -> type(window, c[1])
                "wait" -> delay(c[1].toLong())
                "demo" -> vm.connectDemo()
                "tests" -> vm.readTests()
                "battery" -> vm.startBatteryTest()
                "open" -> OpenScreen.request = c[1]
                "back" -> Desk.back()
                // "car <type>": saves a test car through update(), replacing
                // one with the same id, selects it and marks the skip.
                "car" -> car(vm, c[1])
            }
            // Events are only queued with invokeLater, so this pause gives them time to be
            // handled. It also follows every "wait".
            delay(300)
        }
    }

    /** The "car" step. */
    fun car(vm: ObdViewModel, type: String) {
        // The id and name come from the type; "car sedan2024" gives id
        // "test-sedan2024" and name "Test sedan2".
        val car = Car("test-" + type, "Test " + type.take(6), type)
        vm.update { d ->
            d.copy(
                cars = d.cars.filterNot { it.id == car.id } + car,
                settings = d.settings.copy(activeCarId = car.id),
            )
        }
        skip.value = true
    }

    /**
     * Script coordinates are in window space. Where no component is hit, the content pane gets the
     * event.
     */
    private fun target(window: ComposeWindow, x: Int, y: Int): Component {
        val at = SwingUtilities.convertPoint(window, x, y, window.contentPane)
        return SwingUtilities.getDeepestComponentAt(window.contentPane, at.x, at.y) ?: window.contentPane
    }

    private fun click(window: ComposeWindow, x: Int, y: Int) {
        SwingUtilities.invokeLater {
            val comp = target(window, x, y)
            // The event needs coordinates relative to the component it is sent to.
            val p = SwingUtilities.convertPoint(window, x, y, comp)
            println("click on ${comp.javaClass.simpleName} at ${p.x},${p.y}")
            val now = System.currentTimeMillis()
            for (id in listOf(MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                val mods = if (id == MouseEvent.MOUSE_MOVED) 0 else InputEvent.BUTTON1_DOWN_MASK
                // Only the press carries the button-down mask. Release and click carry none, as
                // after a real button release.
                val held = when (id) {
                    MouseEvent.MOUSE_CLICKED, MouseEvent.MOUSE_RELEASED -> 0
                    else -> mods
                }
                comp.dispatchEvent(MouseEvent(comp, id, now, held, p.x, p.y, 1, false, MouseEvent.BUTTON1))
            }
        }
    }

    private fun scroll(window: ComposeWindow, x: Int, y: Int, notches: Int) {
        SwingUtilities.invokeLater {
            val comp = target(window, x, y)
            val p = SwingUtilities.convertPoint(window, x, y, comp)
            // Each notch scrolls 3 units. Positive notches scroll down, toward the user.
            comp.dispatchEvent(MouseWheelEvent(comp, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, p.x, p.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, notches))
        }
    }

    private fun type(window: ComposeWindow, text: String) {
        SwingUtilities.invokeLater {
            // falls back to the component in the middle of the window
            val comp = window.mostRecentFocusOwner ?: target(window, window.width / 2, window.height / 2)
            println("type into ${comp.javaClass.name}")
            val now = System.currentTimeMillis()
            // ctrl+a first, so the new text replaces what the field holds
            comp.dispatchEvent(KeyEvent(comp, KeyEvent.KEY_PRESSED, now, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, 'a'))
            comp.dispatchEvent(KeyEvent(comp, KeyEvent.KEY_RELEASED, now, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A, 'a'))
            // the text goes in as one committed input-method event
            val iter = AttributedString(text).iterator
            // Committing the whole length makes the text land as final input rather than composing
            // text.
            comp.dispatchEvent(InputMethodEvent(comp, InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, iter, text.length, null, null))
        }
    }
}
