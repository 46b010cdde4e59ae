package com.allelio.app

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

// This section of the MoreScreen file holds private helpers for the more-options list:
// the row contents with their switches, the group box that lays out the rows, the
// language picker's selection and its dialog.
// Used here, declared in other parts:
//   private fun setLanguageDialogOpen(langDialog: MutableState<Boolean>, open: Boolean)
//   @Composable private fun unitsSummary(vm: ObdViewModel): String
//   @Composable fun AccentSwitch(checked: Boolean, onChange: (Boolean) -> Unit)
//   @Composable private fun BoltRowContent(settings: Settings, vm: ObdViewModel, scope: RowScope)
//   private fun setAlarms(vm: ObdViewModel, value: Boolean)

/** Trailing switch for the alarms setting. */
@Composable
private fun AlarmsRowContent(s: Settings, vm: ObdViewModel, @Suppress("UNUSED_PARAMETER") scope: RowScope) {
    // Keyed on vm so the switch gets the same callback across recompositions, rebuilt only when
    // the view model changes.
    val set = remember(vm) { { v: Boolean -> setAlarms(vm, v) } }
    AccentSwitch(s.alarms, set)
}

/** Trailing switch for the keep-screen-on setting. */
@Composable
private fun KeepScreenRowContent(s: Settings, vm: ObdViewModel, @Suppress("UNUSED_PARAMETER") scope: RowScope) {
    // The copy changes only keepScreenOn and leaves every other setting as it was.
    val set = remember(vm) { { v: Boolean -> vm.updateSettings { x -> x.copy(keepScreenOn = v) } } }
    AccentSwitch(s.keepScreenOn, set)
}

/** The preference rows inside the settings group box. */
@Composable
private fun GroupBoxContent(
    vm: ObdViewModel,
    onOpen: (String) -> Unit,
    s: Settings,
    ctx: Context,
    langDialog: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") scope: ColumnScope,
) {
    // Display name of the current locale, or a fallback label when it isn't in the list
    val langName = AppLocale.languages.firstOrNull { it.first == AppLocale.current(ctx) }
        ?.second ?: stringResource(R.string.as_phone)
    // Created once with no keys, so this lambda keeps the langDialog state from the first
    // composition.
    val toLangDialog = remember { { setLanguageDialogOpen(langDialog, true) } }
    ListRow(Icons.Rounded.Language, stringResource(R.string.language), value = langName, onClick = toLangDialog)
    RowDivider()
    // Keyed on onOpen so a new navigation callback replaces the captured one.
    val toUnits = remember(onOpen) { { onOpen("units") } }
    ListRow(Icons.Rounded.Straighten, stringResource(R.string.units), value = unitsSummary(vm), onClick = toUnits)
    RowDivider()
    // A protocol of "0" is shown as the localized auto label, and any other value is shown as
    // stored.
    val protocolLabel = if (s.protocol == "0") stringResource(R.string.auto) else s.protocol
    val toAdapter = remember(onOpen) { { onOpen("adapter") } }
    ListRow(Icons.Rounded.Memory, stringResource(R.string.adapter_protocol), value = protocolLabel, onClick = toAdapter)
    RowDivider()
    // The trailing slot's RowScope is passed on to the row content.
    ListRow(Icons.Rounded.Bolt, stringResource(R.string.bolt_ev_extras), trailing = { BoltRowContent(s, vm, this) })
    RowDivider()
    ListRow(Icons.Rounded.Warning, stringResource(R.string.alarm_setting), trailing = { AlarmsRowContent(s, vm, this) })
    RowDivider()
    ListRow(Icons.Rounded.PhoneAndroid, stringResource(R.string.keep_screen), trailing = { KeepScreenRowContent(s, vm, this) })
}

/** Closes the language dialog and applies the chosen tag when the context is an activity. */
private fun languageSelected(ctx: Context, langDialog: MutableState<Boolean>, tag: String) {
    // The dialog closes even when ctx is not an Activity, and in that case the chosen tag is not
    // applied.
    setLanguageDialogOpen(langDialog, false)
    (ctx as? Activity)?.let { AppLocale.set(it, tag) }
}

/** The dismiss button of the language dialog. */
@Composable
private fun LanguageDialogContent(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
}
