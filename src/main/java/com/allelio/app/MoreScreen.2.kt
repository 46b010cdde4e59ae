package com.allelio.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A feature sub-screen, chosen by id: a back header with the title above a scrolling page. */

@Composable
fun SubScreen(id: String, vm: ObdViewModel, onBack: () -> Unit, onOpen: (String) -> Unit = {}) {
    // Title and page each come from their own `when` on the same id, so a new id needs an entry in
    // both. Any unknown id falls back to the adapter title, matching the adapter page below.
    val title = stringResource(
        when (id) {
            "readiness" -> R.string.readiness
            "diag" -> R.string.diag_title
            "service" -> R.string.svc_title
            "perf" -> R.string.perf_title
            "ecus" -> R.string.ecu_title
            "battery" -> R.string.batt_title
            "cars" -> R.string.my_cars
            "carinfo" -> R.string.ident_title
            "reports" -> R.string.reports
            "o2" -> R.string.o2_test
            "facts" -> R.string.cf_title
            "tests" -> R.string.m6_title
            "units" -> R.string.units
            "vin" -> R.string.vin_title
            else -> R.string.adapter_protocol // "adapter" + fallback
        },
    )
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 48dp round touch target. It is clipped before `bouncy` so the press stays inside
            // the circle, and the inner 12dp padding leaves a 24dp glyph (48 - 2×12).
            Icon(
                Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back),
                Modifier.size(48.dp).clip(CircleShape).bouncy(onClick = onBack).padding(12.dp),
                tint = Pal.text,
            )
            Text(title, color = Pal.text, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
        // `weight(1f)` gives the scroller only the height left under the header, which
        // `verticalScroll` needs. Padding applied after it scrolls with the content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // `remember(onOpen)` keeps the same "open facts" lambda across recompositions until
            // `onOpen` changes. `this` passes the ColumnScope on to those pages.
            when (id) {
                "readiness" -> ReadinessPage(vm)
                "diag" -> DiagPage(vm)
                "service" -> ServicePage(vm)
                "perf" -> PerfPage(vm)
                "ecus" -> EcuPage(vm)
                "battery" -> BatteryPage(vm)
                "cars" -> CarsPage(vm)
                "carinfo" -> CarInfoPage(this, vm, remember(onOpen) { { onOpen("facts") } })
                "reports" -> ReportsPage(vm)
                "o2" -> O2Page(vm)
                "facts" -> CarFactsPage(vm)
                "tests" -> TestsPage(vm)
                "units" -> UnitsPage(vm)
                "vin" -> VinCheckPage(this, vm, remember(onOpen) { { onOpen("facts") } })
                else -> AdapterPage(vm)
            }
        }
    }
}
