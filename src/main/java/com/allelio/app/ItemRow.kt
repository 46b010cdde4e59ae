package com.allelio.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Anklickbare Zeile im Auswahldialog; ein Klick meldet den Eintrag an [onPick].
 */
class ItemRow(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an index left over from a longer list throws.
        val item = items[index]
        // Only the shown text goes through titleCase; onPick receives the raw item.
        Text(
            text = titleCase(item),
            modifier = scope.run {
                // Clip comes before clickable so the click ripple stays inside the rounded
                // corners; padding after clickable keeps the padded area clickable.
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    // Klick-Lambda nur neu anlegen, wenn sich onPick oder der Eintrag ändert.
                    .clickable(
                        onClick =
                            remember(onPick, item) { PickItemAction(onPick, item) },
                    )
                    .padding(horizontal = 6.dp, vertical = 10.dp)
            },
            fontSize = 16.sp,
        )
    }
}
