package android.content

import android.net.Uri

/**
 * Stub replacement for `android.content.Intent`. Exists so ported
 * Android call sites keep their shape. Concretely:
 *
 *   - The `(action, data)` constructor with default args lets us
 *     accept `Intent(Intent.ACTION_VIEW)` or `Intent()` and have
 *     both compile.
 *   - Constants like `ACTION_VIEW` resolve to the same strings Android
 *     uses, in case any code distinguishes them.
 *   - `addFlags` is a chainable no-op. Android uses this for activity
 *     launch flags (FLAG_ACTIVITY_NEW_TASK etc.); on desktop those
 *     don't apply.
 */
class Intent(
    val action: String = "",
    val data: Uri? = null,
) {
    /**
     * The flags are discarded and the same instance is returned, so chained calls still compile.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addFlags(flags: Int): Intent = this

    companion object {
        const val ACTION_VIEW: String = "android.intent.action.VIEW"
        const val ACTION_SEND: String = "android.intent.action.SEND"
        /**
         * This is kept only so call sites passing it compile, because addFlags ignores every
         * value.
         */
        const val FLAG_ACTIVITY_NEW_TASK: Int = 0x10000000
    }
}
