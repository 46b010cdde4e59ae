/*
 * Enumerates four device kinds; DeviceFinder tags every port as BT.
 */
package com.allelio.app

enum class DevKind { BT, BLE, WIFI, DEMO }
