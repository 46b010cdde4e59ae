package com.allelio.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.allelio.app.AppLocale
import kotlinx.coroutines.delay

/** Точка входа AlleLio-DESKTOP (JVM, Compose Desktop). */
fun main() {
    // Язык применяем до построения UI.
    AppLocale.apply()
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "AlleLio-DESKTOP v" + Desk.VERSION,
            state = rememberWindowState(width = 1100.dp, height = 780.dp),
        ) {
            AlleLioApp()
            // Drawn after the app so the toast sits on top of it.
            ToastBar(Modifier.fillMaxSize())
        }
    }
}

/** Лёгкое уведомление, авто-гаснет ~3 c. */
@Composable
private fun ToastBar(modifier: Modifier) {
    // Toasts form a queue, and only the oldest one is shown.
    val current = Desk.toasts.firstOrNull()
    // Keyed on the head, so each next toast restarts its own 3.2 s timer.
    LaunchedEffect(current) {
        if (current != null) {
            delay(3200)
            // The list may already be empty when the delay ends.
            if (Desk.toasts.isNotEmpty()) Desk.toasts.removeAt(0)
        }
    }
    AnimatedVisibility(
        visible = current != null,
        modifier = modifier.padding(bottom = 96.dp),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Box(
            Modifier.widthIn(max = 420.dp)
                .background(Color(0xEE1E2A44), RoundedCornerShape(14.dp))
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            // During the fade-out current is already null, so an empty string is rendered.
            Text(current ?: "", color = Color.White, fontSize = 14.sp)
        }
    }
}
