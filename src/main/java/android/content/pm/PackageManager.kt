package android.content.pm

import com.allelio.desktop.Desk

/**
 * `android.content.pm.PackageManager` stub for `Context.getPackageManager()`.
 * Only `getPackageInfo` is backed.
 */
class PackageManager {
    /** Returns package info with a fixed version name; the arguments are ignored. */
    @Suppress("UNUSED_PARAMETER")
    fun getPackageInfo(name: String, flags: Int): PackageInfo =
        PackageInfo(Desk.VERSION)
}
