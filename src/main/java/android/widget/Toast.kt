package android.widget

import android.content.Context
import com.allelio.desktop.Desk

/**
 * `android.widget.Toast` stub. Backed by [Desk.toast], so call sites
 * only need the message shown *somewhere*.
 */
class Toast private constructor(private val text: String) {
    fun show() = Desk.toast(text)

    companion object {
        const val LENGTH_SHORT: Int = 0
        const val LENGTH_LONG: Int = 1

        // The context and duration are ignored, so both LENGTH constants behave the same.
        fun makeText(ctx: Context, text: CharSequence, duration: Int): Toast =
            Toast(text.toString())

        // The id is resolved through the context's getString with no format arguments.
        fun makeText(ctx: Context, id: Int, duration: Int): Toast =
            Toast(ctx.getString(id))
    }
}
