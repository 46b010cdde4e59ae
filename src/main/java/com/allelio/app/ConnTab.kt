/*
 * Enumerates two connection choices, PORT and WIFI, as constants.
 */
package com.allelio.app

enum class ConnTab { PORT, WIFI }
