/*
 * Hands codes, brand and lang straight to DtcOnline.fetch, returning its map as is.
 */
package com.allelio.app

import com.allelio.app.obd.DtcOnline
import com.allelio.app.obd.OnlineDtc

fun fetchOnlineDtc(codes: List<String>, brand: String, lang: String): Map<String, OnlineDtc> =
    DtcOnline.fetch(codes, brand, lang)
