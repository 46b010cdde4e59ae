package com.allelio.app.obd

/** Статус готовности (режим 01 PID 01). */
data class Readiness(
    val milOn: Boolean,           // сигнальная лампа (MIL) горит
    val dtcCount: Int,            // число кодов неисправностей
    val compression: Boolean,     // дизель: компрессионное зажигание
    val monitors: List<Monitor>,  // список мониторов
)
