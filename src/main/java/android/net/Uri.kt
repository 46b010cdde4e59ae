/*
 * Wraps a URI string unchanged: parse stores it, toString returns it.
 */
package android.net

/** Stub replacement for `android.net.Uri`. */
class Uri private constructor(private val s: String) {
    override fun toString(): String = s

    companion object {
        fun parse(s: String): Uri = Uri(s)
    }
}
