package com.allelio.app.obd

/** Находка: ключ, уровень, коды и признак прошлых кодов. */
data class Finding(val key: String, val level: Int, val codes: List<String>, val past: Boolean)
