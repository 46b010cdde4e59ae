package com.allelio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.DesktopStringResources
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 语言选择对话框内容（单列紧凑列表，"跟随系统"+可用语言），点选回调原语言码。 */
@Composable
private fun languageDialogContent(onPick: (String) -> Unit, cur: String) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The empty-tag entry is always listed first, ahead of AppLocale.languages.
        for ((tag, name) in listOf("" to DesktopStringResources.stringResource(179)) + AppLocale.languages) {
            // The whole row and the radio button both report the same tag.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onPick(tag) }
                    .padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Selection is an exact string match, so a cur that matches no tag leaves every
                // button unselected.
                RadioButton(selected = tag == cur, onClick = { onPick(tag) })
                Text(name, fontSize = 16.sp)
            }
        }
    }
}

/** Readiness card content: ready/total summary and a progress bar that turns "ok" when all are ready. */
@Composable
private fun ColumnScope.ReadinessPageContent(ready: Int, mons: List<ModuleStatus>) {
    Text(DesktopStringResources.stringResource(189, ready, mons.size), color = Pal.text, fontSize = 18.sp,
        fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(8.dp))
    // Guarding the empty list avoids 0/0 giving NaN; 3 ready of 4 gives 0.75. With no modules and
    // ready 0, the bar is empty but still takes the ok colour.
    ProgressBar(if (mons.isEmpty()) 0f else ready / mons.size.toFloat(), color = if (ready == mons.size) Pal.ok else null)
}
