/*
 * Passes codes, brand and lang unchanged to DtcOnline.fetch and returns its map.
 */
package com.allelio.app

import com.allelio.app.obd.DtcOnline
import com.allelio.app.obd.OnlineDtc

fun fetchGotOnlineDtc(codes: List<String>, brand: String, lang: String): Map<String, OnlineDtc> =
    DtcOnline.fetch(codes, brand, lang)
