package com.allelio.desktop

import androidx.compose.runtime.mutableStateListOf
import java.awt.Desktop
import java.io.File
import java.net.URI
import javax.swing.SwingUtilities

/** Общее для desktop-слоя: инструменты окружения + тосты + стек "Назад". */
object Desk {
    const val VERSION = "1.8.0"

    /** %APPDATA%\AlleLio\ — постоянные данные пользователя (не temp). */
    val dataDir: File by lazy {
        // Without APPDATA the base is ~/.allelio, so data lands in ~/.allelio/AlleLio.
        val base = System.getenv("APPDATA")?.let { File(it) }
            ?: File(System.getProperty("user.home"), ".allelio")
        // Created once, on first access; a failed mkdirs goes unnoticed here.
        File(base, "AlleLio").also { it.mkdirs() }
    }

    /** %USERPROFILE%\Downloads\AlleLio\ — куда сохраняем всё, что "скачали". */
    val downloads: File
        get() = File(File(System.getProperty("user.home"), "Downloads"), "AlleLio").also { it.mkdirs() }

    /** Открыть URL в браузере по умолчанию. */
    fun browse(url: String) {
        try {
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(url)) else start(url)
        } catch (_: Exception) {
            // Also covers a malformed URL, because the URI constructor throws before browsing
            // starts.
            start(url)
        }
    }

    /** Открыть файл/папку/URL средствами Windows. */
    fun start(target: String) {
        // The empty argument fills start's title slot; otherwise the quoted target would be taken
        // as the window title.
        try {
            // В кавычках, чтобы cmd не трактовал & и прочие спецсимволы как команды.
            ProcessBuilder("cmd", "/c", "start", "", "\"" + target + "\"").start()
        } catch (_: Exception) { /* нет ассоциации — не критично */ }
    }

    // ── Тосты ─────────────────────────────────────────────────────────
    val toasts = mutableStateListOf<String>()

    /** Показать уведомление (вызывать можно с любого потока). */
    fun toast(text: String) = SwingUtilities.invokeLater { toasts.add(text) }

    // ── Кнопка "Назад" ────────────────────────────────────────────────
    class BackEntry(val enabled: () -> Boolean, val onBack: () -> Unit)

    /**
     * Later entries win: back() searches from the end and skips disabled ones.
     */
    val backStack = mutableListOf<BackEntry>()

    /** Вызвать обработчик самого верхнего активного экрана. true = обработано. */
    fun back(): Boolean = backStack.lastOrNull { it.enabled() }?.let { it.onBack(); true } ?: false
}
