package com.allelio.app.obd

/** Байт данных ответа (0 если нет). */
internal fun b(d: IntArray): Double = (if (0 < d.size) d[0] else 0).toDouble()

/** 2 байта данных (старший первым). */
internal fun b2(d: IntArray): Double = (((if (0 < d.size) d[0] else 0) * 256) + (if (1 < d.size) d[1] else 0)).toDouble()

/** Поправка топливоподачи %: (A−128)·100/128. */
internal fun stft(d: IntArray): Double = (b(d) - 128) * 100.0 / 128.0
