package com.allelio.app

import android.content.Context
import android.net.Uri
import com.allelio.app.obd.DtcInfo
import com.allelio.app.obd.Pids
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Saving exported files into the desktop Downloads folder, opening them,
 * revealing them in Explorer, and the HTML report of a scanning session.
 */
object Exporter {

    /** Save [bytes] into the Downloads folder as [name].
     *  Returns the file's Uri, or null on failure. */
    fun saveToDownloads(ctx: Context, name: String, mime: String, bytes: ByteArray): Uri? {
        return try {
            val f = java.io.File(com.allelio.desktop.Desk.downloads, name)
            f.writeBytes(bytes)
            // This stores the file: URI string, which file() later parses back with java.net.URI.
            Uri.parse(f.toURI().toString())
        } catch (_: Exception) {
            null
        }
    }

    /** The on-disk file for the entry (null if it cannot be resolved). */
    private fun file(f: SavedFile): java.io.File? = try {
        // File(URI) throws for malformed URIs and for URIs that are not hierarchical file: URIs.
        // Those cases give null here.
        java.io.File(java.net.URI(f.uri))
    } catch (_: Exception) {
        null
    }

    /** Open a saved file in the default viewer. Returns whether it succeeded. */
    fun open(ctx: Context, f: SavedFile): Boolean {
        val fl = file(f) ?: return false
        if (!fl.exists()) return false
        com.allelio.desktop.Desk.start(fl.absolutePath)
        return true
    }

    /** Show a saved file selected in Explorer. Returns whether it succeeded. */
    fun share(ctx: Context, f: SavedFile): Boolean {
        val fl = file(f) ?: return false
        return try {
            // "/select," and the path are passed as separate arguments. The result is true as soon
            // as the process starts, whatever Explorer does afterwards. Unlike open, this does not
            // check that the file exists.
            ProcessBuilder("explorer.exe", "/select,", fl.absolutePath).start()
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Whether the saved file is still on disk. */
    fun exists(ctx: Context, f: SavedFile): Boolean = file(f)?.exists() ?: false

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped a second time. Every attribute in this report uses double quotes, so the double
     * quote is the only quote escaped.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * A full HTML report of the session (car/VIN, km, diagnosis, codes,
     * readiness, live data, battery) — saved into Downloads as
     * `AlleLio_report_*.html` and added to the file list.
     * Returns it as a SavedFile (null on failure).
     */
    fun report(ctx: Context, vm: ObdViewModel): SavedFile? {
        val now = java.util.Date()
        val h = StringBuilder()
        // Java reports Hebrew by its legacy code "iw". The lang attribute needs "he", plus
        // dir="rtl" so the page reads right to left.
        val rtl = Lang.code == "iw"
        h.append("<!doctype html><html lang=\"").append(if (rtl) "he" else Lang.code).append("\"").append(if (rtl) " dir=\"rtl\"" else "").append("><head><meta charset=\"utf-8\"><title>")
            .append(esc(ctx.getString(R.string.report_title))).append("</title><style>")
            .append("body{font:15px/1.5 'Segoe UI',system-ui,sans-serif;color:#1e2430;max-width:760px;margin:32px auto;padding:0 20px}")
            .append("h1{font-size:26px;margin:0 0 2px}h2{font-size:18px;color:#143c64;margin:22px 0 8px}")
            .append(".m{color:#647082;font-size:13px;margin:2px 0}.b{font-weight:700;margin:8px 0 2px}p{margin:3px 0}hr{border:0;border-top:1px solid #d2dae6;margin:16px 0}")
            .append(".code{display:inline-block;color:#fff;font:700 14px Consolas,monospace;padding:3px 8px;border-radius:5px;margin-top:10px}")
            .append("@media print{body{margin:0}}</style></head><body>\n")
        fun p(text: String, cls: String = "") {
            h.append("<p").append(if (cls.isNotEmpty()) " class=\"$cls\"" else "").append('>').append(
                esc(
                    text
                )
            ).append("</p>\n")
        }
        fun h2(t: String) {
            h.append("<h2>").append(esc(t)).append("</h2>\n")
        }
        fun sevColor(s: Int) = when (s) {
            3 -> "#d6383e"; 2 -> "#d68610"; else -> "#466ea0"
        }
        h.append("<h1>").append(esc(ctx.getString(R.string.report_title))).append("</h1>\n")
        p(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(now), "m")
        val car = vm.activeCar
        p("${ctx.getString(R.string.report_car)}: ${car?.name ?: "—"}")
        p("VIN: ${vm.vin.ifEmpty { "—" }}")
        p("${ctx.getString(R.string.report_protocol)}: ${vm.protocolName.ifEmpty { "—" }}${if (vm.elmVersion.isNotEmpty()) " · ${vm.elmVersion}" else ""}")
        if (vm.ecus.isNotEmpty()) p("${ctx.getString(R.string.ecu_found, vm.ecus.size)}: ${vm.ecus.joinToString(", ") { ecuKindText(ctx, it.kind) + if (it.addr.isNotEmpty()) " ($${it.addr})" else "" }}")
        // The value is truncated to whole km and is not converted to the distance unit chosen in
        // settings.
        vm.live[0x31]?.let { p("${ctx.getString(R.string.pid_dist_clear)}: ${it.value.toInt()} km") }
        car?.spec?.let { sp ->
            for ((k, v) in specRows(ctx, sp, "", "")) {
                // The year row is skipped when the spec has no year.
                if (k == ctx.getString(R.string.f_year) && sp.year.isEmpty()) continue
                p("$k: $v")
            }
        }
        h.append("<hr>\n")
        // Diagnosis
        val ready = vm.readiness
        // When readiness data is missing, the MIL state is taken from whether any stored codes
        // exist.
        val milOn = ready?.milOn ?: vm.stored.isNotEmpty()
        h2(ctx.getString(if (milOn) R.string.mil_on else R.string.mil_off))
        h2(ctx.getString(R.string.diag_title))
        val findings = vm.findings
        if (findings.isEmpty()) p(ctx.getString(R.string.diag_ok))
        for (f in findings) {
            p("• " + findingTitle(ctx, f.key) + if (f.past) " (${ctx.getString(R.string.diag_past)})" else "", "b")
            p(findingText(ctx, f.key), "m")
            if (f.codes.isNotEmpty()) p(ctx.getString(R.string.diag_codes, f.codes.joinToString(", ")), "m")
        }
        p(ctx.getString(R.string.diag_scope), "m")
        h.append("<hr>\n")
        // Codes
        fun codesSection(title: Int, list: List<DtcInfo>) {
            h2("${ctx.getString(title)} (${list.size})")
            if (list.isEmpty()) {
                p(ctx.getString(R.string.no_codes), "m"); return
            }
            for (d in list) {
                // The badge colour comes from severity: 3 is red, 2 is amber, and any other value
                // is blue.
                h.append("<div class=\"code\" style=\"background:").append(sevColor(d.severity)).append("\">").append(
                    esc(d.code)
                ).append("</div>\n")
                p(vm.titleFor(d))
                if (d.causes.isNotEmpty()) p(d.causes, "m")
                vm.onlineFor(d)?.let { if (it.causes.isNotEmpty()) p(ctx.getString(R.string.on_causes) + " " + it.causes.joinToString("; ") { c -> c.first }, "m") }
            }
        }
        codesSection(R.string.tab_stored, vm.stored)
        codesSection(R.string.tab_pending, vm.pending)
        if (vm.permanent.isNotEmpty()) codesSection(R.string.tab_permanent, vm.permanent)
        if (vm.archived.isNotEmpty()) codesSection(R.string.tab_archive, vm.archived)
        h.append("<hr>\n")
        // This section appears only when at least one monitor is supported. Unsupported monitors
        // are never listed.
        if (ready != null && ready.monitors.any { it.supported }) {
            h2(ctx.getString(R.string.readiness))
            for (m in ready.monitors.filter { it.supported })
                p(monitorName(ctx, m.key) + " — " + ctx.getString(if (m.complete) R.string.mon_ready else R.string.mon_not_ready))
            h.append("<hr>\n")
        }
        if (vm.live.isNotEmpty()) {
            h2(ctx.getString(R.string.report_live))
            // Walking Pids.all fixes the order of rows. Live entries whose code is not in Pids.all
            // are left out.
            for (pid in Pids.all) {
                val s = vm.live[pid.code] ?: continue
                val (v, u) = formatValue(ctx, pid, s.value, vm.settings)
                p("${ctx.getString(pid.name)}: $v $u")
            }
            // The voltage is shown with one decimal in the current locale and is never
            // unit-converted.
            vm.voltage?.let { p("${ctx.getString(R.string.battery)}: ${String.format(Locale.getDefault(), "%.1f", it)} V") }
        }
        h.append("<br>")
        p(ctx.getString(R.string.report_footer), "m")
        h.append("</body></html>\n")
        // The name is fixed to US digits and has minute precision. Two reports made in the same
        // minute get the same name, and the second overwrites the first.
        val name = "AlleLio_report_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(now)}.html"
        val bytes = h.toString().toByteArray(Charsets.UTF_8)
        // If saving fails, null is returned before the entry is added to the file list.
        val uri = saveToDownloads(ctx, name, "text/html", bytes) ?: return null
        val f = SavedFile(name, uri.toString(), now.time, "text/html")
        vm.addFile(f)
        return f
    }
}
