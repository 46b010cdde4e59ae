package com.allelio.app

// ── Language / localization ──────────────────────────────────────────────────
object Lang { var code = "en" }   // default: English
