package com.allelio.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Request to open a specific screen of the app from anywhere in it.
 */
object OpenScreen {
    /**
     * Compose state, so assigning it recomposes readers; it starts as null.
     */
    var request by mutableStateOf<String?>(null)
}
