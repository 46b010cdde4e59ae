package android.content

import android.content.pm.PackageManager
import android.content.res.AssetManager
import com.allelio.desktop.Desk
import com.allelio.desktop.Strings
import java.io.File

/**
 * Stub replacement for `android.content.Context`. Same rationale as
 * `Intent.kt` — class shape mirrors the real Android API so ported
 * code compiles unchanged.
 *
 * The members provided are `getString`, `startActivity`,
 * `applicationContext`, `filesDir`, `assets`, `packageName` and
 * `packageManager`.
 */
open class Context {

    /** Open an app asset by name. Backed by [android.content.res.AssetManager],
     *  which reads from the bundled `assets/` resources. */
    val assets: AssetManager =
        AssetManager()

    /** Package name stand-in. The desktop port has no Android package
     *  identity; we surface a fixed reverse-DNS string so there is
     *  *something* to return. */
    val packageName: String = "com.allelio.app"

    /** OS package-manager stand-in. */
    val packageManager: PackageManager =
        PackageManager()

    /**
     * There is no separate application object, so every context is its own application context.
     */
    val applicationContext: Context get() = this

    /** Data directory. Points at [Desk.dataDir], the desktop analogue of
     *  the app's private files directory. */
    open val filesDir: File get() = Desk.dataDir

    /**
     * The format arguments are passed on spread, so the vararg array does not arrive as a single
     * argument.
     */
    fun getString(id: Int, vararg formatArgs: Any?): String =
        Strings.get(id, *formatArgs)

    /**
     * An intent without data returns silently. The action is never checked, so a SEND intent
     * carrying a URI also opens the browser.
     */
    fun startActivity(intent: Intent) {
        // An intent with a URI is the only path that does anything
        // meaningful on desktop — open the link in the system browser.
        val uri = intent.data ?: return
        Desk.browse(uri.toString())
    }

    companion object {
        /** SharedPreferences private-mode flag. Value is irrelevant on
         *  desktop. */
        const val MODE_PRIVATE: Int = 0
    }
}
