/*
 * Builds a VIN check screen: a filtered input field, buttons to read the VIN from the connected
 * car or to submit the typed one, and result sections that appear once a VIN has been submitted.
 * Reading and submitting both end by setting `checked`. That state is the key of a LaunchedEffect
 * that decodes the VIN locally, merges any online spec, and then fetches EU and US car facts.
 * `busy` and `reading` disable the buttons while work runs. The link buttons copy `checked` to the
 * clipboard before opening a browser.
 */
package com.allelio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allelio.app.obd.CarFactsData
import com.allelio.app.obd.CarIdent
import com.allelio.desktop.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The order matters: the first entry is drawn as the highlighted recommended button and the rest
 * as ghost buttons, so the list must stay non-empty because `first()` throws on an empty list.
 */
private val historyServices = listOf(
    "carVertical" to "https://www.carvertical.com/",
    "autoDNA" to "https://www.autodna.com/",
    "Carlytics" to "https://www.carlytics.eu/"
)

/** Text of a string id, outside composition too (copyVin and openUrl use it). */
private fun s(id: Int, vararg args: Any): String = Strings.get(id, *args)

/** Car facts, EU region. */
private suspend fun fetchEuCarFacts(s: CarSpec, y: Int, lang: String): CarFactsData? =
    com.allelio.app.obd.CarFacts.fetch("eu", s.make, s.model, y, lang)

/** Car facts, US region. */
private suspend fun fetchUsCarFacts(s: CarSpec, y: Int, lang: String): CarFactsData? =
    com.allelio.app.obd.CarFacts.fetch("us", s.make, s.model, y, lang)

/** Reads the VIN from the car, fills the field, and if it is valid
 *  keeps it as the VIN to check. Failure = toast. */
private suspend fun readAndCheckVin(
    vm: ObdViewModel,
    ctx: Context,
    reading: (Boolean) -> Unit,
    vin: (String) -> Unit,
    checked: (String) -> Unit,
) {
    // try/finally: reading goes back to false even if askVin fails or is cancelled.
    val got = try {
        vm.askVin()
    } finally {
        reading(false)
    }
    when {
        // A null result shows the same message as the connection check in VinCheckPage, while an
        // empty string shows a separate "nothing read" message.
        got == null -> Toast.makeText(ctx, R.string.vin_need_conn, Toast.LENGTH_LONG).show()
        got.isEmpty() -> Toast.makeText(ctx, R.string.vin_read_none, Toast.LENGTH_LONG).show()
        else -> {
            // The field gets the raw result even when it is invalid, so the length warning under
            // it can explain the problem. Only a valid VIN reaches `checked` and starts the
            // lookup.
            vin(got)
            // Valid VIN: keep it as the VIN to check.
            if (vinValid(got)) {
                checked(got)
            }
        }
    }
}

/** 17 letters/digits, never I, O or Q. */
fun vinValid(v: String): Boolean =
    v.length == 17 && v.all { it.isLetterOrDigit() } && v.none { it in "IOQ" }

/**
 * `checked` is read through a lambda at click time, so this copies the last submitted VIN, not
 * whatever is currently typed in the field.
 */
private fun copyVin(clip: androidx.compose.ui.platform.ClipboardManager, ctx: Context, checked: () -> String) {
    clip.setText(AnnotatedString(checked()))
    Toast.makeText(ctx, s(R.string.vin_copied), Toast.LENGTH_SHORT).show()
}

private fun openUrl(ctx: Context, clip: androidx.compose.ui.platform.ClipboardManager, checked: () -> String, url: String) {
    // The copy happens first, so the VIN can be pasted into the opened site, and it is kept even
    // when no app can open the URL.
    copyVin(clip, ctx, checked)
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start even when `ctx` is not an Activity context.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Any exception from startActivity, such as no browser being installed, becomes a toast
        // instead of a crash.
        Toast.makeText(ctx, s(R.string.no_app_to_open), Toast.LENGTH_LONG).show()
    }
}

/** VIN check: decodes the VIN, shows recalls/MOT for the make/model and links to VIN history services. */
@Composable
fun ColumnScope.VinCheckPage(vm: ObdViewModel, onFacts: () -> Unit) {
    val ctx = LocalContext.current
    val a = LocalAccent.current
    val clip = LocalClipboardManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The legacy Java code "iw" for Hebrew is sent to the fact fetchers as "he"; every other code
    // passes through unchanged.
    val lang = if (Lang.code == "iw") "he" else Lang.code

    // The initial value comes from vm.vin, then the active car's VIN, then empty, and it survives
    // configuration changes.
    var vin by rememberSaveable { mutableStateOf(vm.vin.ifEmpty { vm.activeCar?.vin ?: "" }) }
    // This is kept apart from `vin` so that typing does not restart the lookup; only the check
    // button or a valid car read changes it.
    var checked by rememberSaveable { mutableStateOf("") }
    // spec, eu and us are not saved. After recreation, the saved `checked` makes the effect run
    // again and rebuild them.
    var spec by remember { mutableStateOf<CarSpec?>(null) }
    var eu by remember { mutableStateOf<CarFactsData?>(null) }
    var us by remember { mutableStateOf<CarFactsData?>(null) }
    var busy by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A new VIN or language cancels the running lookup and starts over, and the finally block
    // still resets `busy` on cancellation.
    LaunchedEffect(checked, lang) {
        if (checked.isEmpty()) return@LaunchedEffect
        // Clearing the old results first stops data from a previous VIN showing next to the new
        // one.
        busy = true; spec = null; eu = null; us = null
        try {
            var s = CarIdent.fromVin(checked)
            // The locally decoded spec is published before the network call, so its rows can
            // render while the online read is pending.
            spec = s
            // A null online result leaves the local spec as the final one.
            withContext(Dispatchers.IO) { readCarSpecOnline(checked) }?.let {
                s = CarIdent.merge(s, it)
                spec = s
            }
            // Without both make and model there is nothing to look up, so the effect stops and
            // `busy` is cleared by the finally block.
            if (s.make.isEmpty() || s.model.isEmpty()) return@LaunchedEffect
            // The year text "2015" becomes 2015, while an empty or non-numeric year becomes 0.
            val y = s.year.toIntOrNull() ?: 0
            // European feed first, then the US one.
            eu = withContext(Dispatchers.IO) { fetchEuCarFacts(s, y, lang) }
            // The feeds run one after the other, so if the EU fetch throws, the US fetch is
            // skipped.
            us = withContext(Dispatchers.IO) { fetchUsCarFacts(s, y, lang) }
        } finally {
            busy = false
        }
    }

    Text(s(R.string.vin_explain), color = Pal.muted, fontSize = 14.sp)

    OutlinedTextField(
        value = vin,
        onValueChange = { vin = it.uppercase(Locale.ROOT).filter { c -> c.isLetterOrDigit() }.take(17) },
        label = { Text(s(R.string.vin_hint)) },
        singleLine = true, shape = RoundedCornerShape(16.dp),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Pal.text, unfocusedTextColor = Pal.text,
            cursorColor = a.tint, focusedBorderColor = a.tint, unfocusedBorderColor = Pal.lineStrong,
            focusedLabelColor = a.tint, unfocusedLabelColor = Pal.faint),
        modifier = Modifier.fillMaxWidth()
    )
    // The warning shows the current length, e.g. 16 for a short VIN, and also appears for a
    // 17-character VIN that contains I, O or Q.
    if (vin.isNotEmpty() && !vinValid(vin))
        Text(s(R.string.vin_bad, vin.length), color = Pal.warnText, fontSize = 13.sp)

    // Reads the VIN from the connected car.
    GlossButton(s(R.string.vin_read), Modifier.fillMaxWidth(), icon = Icons.Rounded.DirectionsCar, style = BtnStyle.Outline,
        enabled = !reading && !busy, height = 48.dp,
        onClick = {
            if (vm.conn != ConnState.CONNECTED) {
                // Checking the connection before launching avoids setting `reading` for a read
                // that cannot start.
                Toast.makeText(ctx, s(R.string.vin_need_conn), Toast.LENGTH_LONG).show()
                return@GlossButton
            }
            reading = true
            scope.launch { readAndCheckVin(vm, ctx, { reading = it }, { vin = it }, { checked = it }) }
        })

    // Submitting the VIN that is already checked leaves the state unchanged, so the effect keys do
    // not change and no new lookup runs.
    GlossButton(s(R.string.vin_check), Modifier.fillMaxWidth(), icon = Icons.Rounded.Search,
        enabled = vinValid(vin) && !busy, height = 52.dp,
        onClick = { keyboard?.hide(); checked = vin })

    Text(s(R.string.vin_read_manual), color = Pal.faint, fontSize = 12.sp)

    // Nothing below the buttons renders until a VIN has been submitted.
    if (checked.isEmpty()) return

    if (busy) Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = a.tint, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp)); Text(s(R.string.cf_loading), color = Pal.muted, fontSize = 13.sp)
    }

    SectionLabel(s(R.string.vin_car))
    val sp = spec
    // Rows are shown when either make or model is known. The "decode none" card waits until `busy`
    // ends, so it does not flash during loading.
    if (sp != null && (sp.make.isNotEmpty() || sp.model.isNotEmpty()))
        GroupBox {
            // At most 12 label/value pairs are shown, split 42/58 across the row width.
            specRows(ctx, sp, checked, "").take(12).forEachIndexed { i, p ->
                if (i > 0) RowDivider()
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.Top) {
                    Text(p.first, color = Pal.muted, fontSize = 14.sp, modifier = Modifier.weight(0.42f))
                    Spacer(Modifier.width(10.dp))
                    Text(p.second, color = Pal.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(0.58f))
                }
            }
        }
    else if (!busy)
        InfoCard(s(R.string.vin_decode_none))

    // ── Recalls & MOT for this make/model ─────────────────
    if (sp != null && sp.make.isNotEmpty() && sp.model.isNotEmpty() && (eu != null || us != null)) {
        // This section needs both make and model plus at least one facts feed.
        SectionLabel(s(R.string.vin_model_title))
        DarkCard(Modifier.fillMaxWidth()) {
            // The EU and US recall counts are added together, with a missing feed counting as 0;
            // for example, 3 EU plus 2 US shows 5.
            Text(s(R.string.cf_recalls_n, (eu?.recalls?.size ?: 0) + (us?.recalls?.size ?: 0)),
                color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The MOT line appears only when the EU feed has tests. fail_rate is a fraction turned
            // into a percent, so 0.237 becomes 24.
            eu?.mot?.takeIf { it.tests > 0 }?.let {
                Spacer(Modifier.height(4.dp))
                Text(s(R.string.cf_mot_fail, (it.fail_rate * 100).roundToInt()), color = Pal.muted, fontSize = 13.sp)
            }
            Spacer(Modifier.height(10.dp))
            // make, model and year are written into CarFactsTarget, with year 0 when it cannot be
            // parsed, before onFacts is called.
            GlossButton(s(R.string.vin_open_facts), Modifier.fillMaxWidth(), icon = Icons.Rounded.FactCheck, style = BtnStyle.Outline,
                height = 46.dp, onClick = {
                    CarFactsTarget.make = sp.make; CarFactsTarget.model = sp.model
                    CarFactsTarget.year = sp.year.toIntOrNull() ?: 0
                    onFacts()
                })
        }
    }

    SectionLabel(s(R.string.vin_md_title))
    DarkCard(Modifier.fillMaxWidth()) {
        Text(s(R.string.vin_md_x), color = Pal.muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // The label is the literal host name; like the other links, openUrl copies the checked VIN
        // first.
        GlossButton("rca.bnm.md", Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Rounded.OpenInNew,
            style = BtnStyle.Ghost, height = 46.dp,
            onClick = { openUrl(ctx, clip, { checked }, "https://rca.bnm.md/online") })
    }

    SectionLabel(s(R.string.vin_full_title))
    DarkCard(Modifier.fillMaxWidth()) {
        Text(s(R.string.vin_full_x), color = Pal.muted, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        // Recommended service, highlighted with a semi-transparent accent tint.
        val (recName, recUrl) = historyServices.first()
        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(a.tint.copy(alpha = 0.10f))
            .border(1.dp, a.tint.copy(alpha = 0.45f), RoundedCornerShape(14.dp)).padding(12.dp)) {
            Text(s(R.string.vin_cv_title), color = Pal.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(s(R.string.vin_cv_x), color = Pal.muted, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            GlossButton(recName, Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Rounded.OpenInNew,
                height = 50.dp, onClick = { openUrl(ctx, clip, { checked }, recUrl) })
        }
        Spacer(Modifier.height(12.dp))
        Text(s(R.string.vin_other), color = Pal.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every entry after the first becomes a ghost button in list order.
            historyServices.drop(1).forEach { (name, url) ->
                GlossButton(name, Modifier.fillMaxWidth(), icon = Icons.AutoMirrored.Rounded.OpenInNew,
                    style = BtnStyle.Ghost, height = 46.dp,
                    onClick = { openUrl(ctx, clip, { checked }, url) })
            }
        }
    }

    // This footnote sits under the link cards and shows whenever a VIN has been checked.
    Text(s(R.string.vin_full_note), color = Pal.faint, fontSize = 12.sp)
}
