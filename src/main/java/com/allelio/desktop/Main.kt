package com.allelio.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.application
import com.allelio.app.AppLocale
import kotlinx.coroutines.delay

/** Entry point of AlleLio-DESKTOP (JVM, Compose Desktop). */
fun main() {
    // The language is applied before the UI is built.
    AppLocale.apply()
    application { MainApplication() }
}

/** Light notification that fades out by itself after ~3 s. */
@Composable
internal fun ToastBar(modifier: Modifier) {
    // Toasts form a queue, and only the oldest one is shown.
    val current = Desk.toasts.firstOrNull()
    // Counts removed toasts, so a next toast with the same text still gets a new key.
    var shown by remember { mutableStateOf(0) }
    // Keyed per toast, so each next toast restarts its own 3.2 s timer.
    LaunchedEffect(current, shown) {
        if (current != null) {
            delay(3200)
            // The list may already be empty when the delay ends.
            if (Desk.toasts.isNotEmpty()) Desk.toasts.removeAt(0)
            shown++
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
