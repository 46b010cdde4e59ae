package com.allelio.desktop

import androidx.compose.runtime.mutableStateListOf
import java.awt.Desktop
import java.io.File
import java.net.URI
import javax.swing.SwingUtilities

/** Shared by the desktop layer: environment tools + toasts + the "Back" stack. */
object Desk {
    const val VERSION = "1.8.0"

    /** %APPDATA%\AlleLio\ — persistent user data (not temp). */
    val dataDir: File by lazy {
        // Without APPDATA the base is ~/.allelio, so data lands in ~/.allelio/AlleLio.
        val base = System.getenv("APPDATA")?.let { File(it) }
            ?: File(System.getProperty("user.home"), ".allelio")
        // Created once, on first access; a failed mkdirs goes unnoticed here.
        File(base, "AlleLio").also { it.mkdirs() }
    }

    /** %USERPROFILE%\Downloads\AlleLio\ — where everything "downloaded" is saved. */
    val downloads: File
        get() = File(File(System.getProperty("user.home"), "Downloads"), "AlleLio").also { it.mkdirs() }

    /** Open a URL in the default browser. */
    fun browse(url: String) {
        try {
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url)) else start(url)
        } catch (_: Exception) {
            // Also covers a malformed URL, because the URI constructor throws before browsing
            // starts.
            start(url)
        }
    }

    /** Open a file/folder/URL with Windows' own handler. */
    fun start(target: String) {
        // The empty argument fills start's title slot; otherwise the quoted target would be taken
        // as the window title.
        try {
            // Quoted so cmd does not treat & and other special characters as commands.
            ProcessBuilder("cmd", "/c", "start", "", "\"" + target + "\"").start()
        } catch (_: Exception) { /* no file association — not critical */ }
    }

    // ── Toasts ────────────────────────────────────────────────────────
    val toasts = mutableStateListOf<String>()

    /** Show a notification (may be called from any thread). */
    fun toast(text: String) = SwingUtilities.invokeLater { toasts.add(text) }

    // ── "Back" button ─────────────────────────────────────────────────
    class BackEntry(val enabled: () -> Boolean, val onBack: () -> Unit)

    /**
     * Later entries win: back() searches from the end and skips disabled ones.
     */
    val backStack = mutableListOf<BackEntry>()

    /** Call the handler of the topmost active screen. true = handled. */
    fun back(): Boolean = backStack.lastOrNull { it.enabled() }?.let { it.onBack(); true } ?: false
}
