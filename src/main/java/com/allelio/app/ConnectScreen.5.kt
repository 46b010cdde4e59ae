package com.allelio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InfoCard(text: String) {
    DarkCard(Modifier.fillMaxWidth()) {
        Text(text, color = Color(0xFFB0BEC5))
    }
}

@Composable
fun ActionCard(text: String, button: String, onClick: () -> Unit) {
    DarkCard(Modifier.fillMaxWidth()) {
        Text(text, color = Color(0xFFB0BEC5))
        Spacer(Modifier.height(10.dp))
        Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = Red), shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
            Text(button, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Shows the connection log, with a button that copies it to the clipboard.
 */
@Composable
fun LogDialog(vm: ObdViewModel, onDismiss: () -> Unit) {
    val clip = LocalClipboardManager.current
    // The log is read once, when the dialog enters composition. Entries added while it is open are
    // not shown, and the copy button copies this same snapshot.
    val text = remember { vm.connectionLog() }
    val copied = stringResource(R.string.copied)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ clip.setText(AnnotatedString(text)) }) {
                Text(copied)
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.ok)) } },
        title = { Text(stringResource(R.string.show_connection_log)) },
        text = {
            Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                // The enclosing column is capped at 320dp and scrolls, so a long log scrolls
                // inside the dialog instead of making it taller.
                Text(text, color = Color(0xFFD0D7DE), fontSize = 12.sp)
            }
        })
}

/** Prompt for a name, starting from [initial]. */
@Composable
fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    // Without a key, a later change to initial does not reset the field while the dialog stays
    // shown. onDone gets the text exactly as typed, not trimmed, and it may be empty.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onDone(text) }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            OutlinedTextField(text, { text = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
        })
}
