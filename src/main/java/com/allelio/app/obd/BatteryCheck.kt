package com.allelio.app.obd

/* Проверка АКБ/зарядки — чистая, БЕЗ сохранения данных. Три шага:
   покой (зажигание, мотор заглушен), прокрут стартером (напряжение
   проседает под нагрузкой), работа (мотор заведён). По записи
   напряжения/оборотов выводит напряжения покоя, прокрута и зарядки;
   уровни — штатно / слабо / плохо. */
object BatteryCheck {
    data class Sample(val tMs: Long, val volts: Double, val rpm: Double?)
    data class Verdict(val rest: Double?, val crank: Double?, val charge: Double?)

    /* rpm > 500 — двигатель уже заведён. Всё, что ДО первого такого
       кадра — покой и прокрут; покой обрезаем по первому провалу
       (больше 0.8 В ниже первого кадра) и берём медиану кадров
       с оборотами < 200. Минимум до запуска — глубина просадки. */
    fun analyze(samples: List<Sample>): Verdict {
        if (samples.isEmpty()) return Verdict(null, null, null)
        val running = samples.filter { (it.rpm ?: 0.0) > 500.0 }
        val engineStartMs = running.firstOrNull()?.tMs
        // Покой — кадры ДО запуска; если двигатель не заводился — все кадры
        val beforeCrank = if (engineStartMs == null) samples
            else samples.filter { it.tMs < engineStartMs }
        // первый провал (вход в прокрут)
        val firstDip = beforeCrank.indexOfFirst {
            // Index 0 can never match, so firstDip is either -1 (no dip) or a real dip position, and
            // only the frames before it count as rest.
            beforeCrank.first().volts - it.volts > 0.8
        }
        val restSet = (if (firstDip > 0) beforeCrank.take(firstDip) else beforeCrank)
            .filter { (it.rpm ?: 0.0) < 200.0 }
        val rest = restSet.map { it.volts }.sorted()
            .let { if (it.isEmpty()) null else it[it.size / 2] }
        // Просадка засчитывается, только если она глубже 0.8 В от покоя
        val sag = beforeCrank.minOfOrNull { it.volts }
        /**
         * For example, rest 12.6 V with a minimum of 10.1 V gives crank 10.1, while a minimum of
         * 12.0 V (a 0.6 V drop) gives null.
         */
        val crank = if (rest != null && sag != null && rest - sag > 0.8) sag else null
        // заведён: среднее напряжение кадров позже 3 с после запуска
        // (первые секунды пропускаем), нужно не меньше трёх кадров
        val charge = engineStartMs?.let { t0 ->
            val after = running.filter { it.tMs > t0 + 3000 }.map { it.volts }
            if (after.size >= 3) after.average() else null
        }
        return Verdict(if (engineStartMs != null && beforeCrank.isEmpty()) null else rest, crank, charge)
    }

    // Уровни шагов: 0 — норма, 1 — слабо, 2 — плохо, 3 — перезаряд.
    fun restLevel(v: Double): Int = when {
        v >= 12.60 -> 0; v >= 12.40 -> 0; v >= 12.00 -> 1; else -> 2
    }
    fun crankLevel(v: Double): Int = when {
        v >= 10.00 -> 0; v >= 9.60 -> 1; else -> 2
    }
    fun chargeLevel(v: Double): Int = when {
        v > 14.90 -> 3; v >= 13.50 -> 0; v >= 13.00 -> 1; else -> 2
    }

}
