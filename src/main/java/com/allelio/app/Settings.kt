package com.allelio.app

import kotlinx.serialization.Serializable

/** Persisted user settings. */
@Serializable
data class Settings(
    val accent: Int = 0,
    val miles: Boolean = false,
    val fahrenheit: Boolean = false,
    val kmPerL: Boolean = false,
    val autoConnect: Boolean = true,
    val keepScreenOn: Boolean = false,
    // last chosen adapter
    val lastKind: String = "",
    val lastAddress: String = "",
    val lastName: String = "",
    val wifiHost: String = "192.168.0.10",
    val wifiPort: Int = 35000,
    val protocol: String = "0",
    // favorites (PID keys)
    val favorites: List<Int> = listOf(0x0C, 0x10, 0x11, 0x06, 0x07, 0x14, 0x0B, 0x05),
    val activeCarId: String = "",
    val alarms: Boolean = true,
    val alarmCoolant: Int = 112,
    val hudMirror: Boolean = true,
)
