package com.allelio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.allelio.app.obd.Pid

internal class SensorsScreenItemContent(
    private val items: List<Pid>,
    private val shown: List<Pid>,
    private val vm: ObdViewModel,
    private val favs: List<Int>,
): @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val p = items[index]
        // Compared by equality; shown.first() and shown.last() throw if shown is empty.
        val first = p == shown.first()
        val last = p == shown.last()
        val shape = RoundedCornerShape(
            topStart = if (first) 18.dp else 0.dp,
            topEnd = if (first) 18.dp else 0.dp,
            bottomStart = if (last) 18.dp else 0.dp,
            bottomEnd = if (last) 18.dp else 0.dp,
        )
        Column(
            Modifier
                .clip(shape)
                .background(Pal.surface),
        ) {
            val isFav = p.code in favs
            // Toggles this PID in the favourites
            val onFav = remember(vm, p) {
                {
                    // Reads favourites from the settings passed in, not from favs, so rapid taps
                    // toggle current state.
                    vm.updateSettings { s ->
                        s.copy(
                            favorites =
                                if (p.code in s.favorites) s.favorites - p.code
                                else s.favorites + p.code,
                        )
                    }
                    // Makes the lambda return Unit whatever updateSettings returns.
                    Unit
                }
            }
            SensorRow(vm, p, isFav, onFav)
            // The last row has rounded bottom corners and gets no divider.
            if (!last) RowDivider()
        }
    }
}
