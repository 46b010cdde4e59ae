package com.allelio.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.desktop.Desk

// Composable bodies used by the info and action cards and by the log and name dialogs.
@Composable
private fun ColumnScope.infoCardBody(text: String) {
    Text(text, color = Pal.muted, fontSize = 14.sp)
}

@Composable
private fun ColumnScope.actionCardBody(text: String, button: String, onClick: () -> Unit) {
    Text(text, color = Pal.text, fontSize = 14.sp)
    Spacer(Modifier.height(10.dp))
    GlossButton(button, Modifier.fillMaxWidth(), style = BtnStyle.Outline, height = 48.dp, onClick = onClick)
}

@Composable
private fun logDialogCopyButton(clip: ClipboardManager, copied: String, text: String) {
    val onCopy = remember(clip, copied) {
        { clip.setText(AnnotatedString(text)); Desk.toast(copied) }
    }
    TextButton(onClick = onCopy) { copyButtonLabel() }
}

@Composable
private fun logDialogCloseButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { dismissLabel() }
}

@Composable
private fun logDialogBody(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().height(380.dp).verticalScroll(rememberScrollState()),
        fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 14.sp,
    )
}

@Composable
private fun nameDialogConfirm(onDone: (String) -> Unit, textState: MutableState<String>) {
    // textState is read when the button is clicked, not when the lambda is built, so confirming
    // sends the field's current text even though the lambda is kept until onDone changes.
    val onConfirm = remember(onDone) { { onDone(textState.value) } }
    TextButton(onClick = onConfirm) { confirmLabel() }
}

@Composable
private fun nameDialogCancel(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { cancelLabel() }
}

@Composable
private fun nameDialogTitle(title: String) { Text(title) }

// Names are capped at 40 characters.
private fun nameDialogFieldChange(textState: MutableState<String>, it: String) {
    // Longer input is cut, not rejected: pasting 50 characters keeps the first 40, and shorter
    // text passes unchanged.
    textState.value = it.take(40)
}

@Composable
private fun nameDialogField(textState: MutableState<String>) {
    // Reading the state here makes the field recompose on every change.
    val s = textState.value
    val onChange = remember { { value: String -> nameDialogFieldChange(textState, value) } }
    OutlinedTextField(value = s, onValueChange = onChange, singleLine = true)
}
