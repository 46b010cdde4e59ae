package com.allelio.app

/** Verbindungszustand zum Adapter. */
enum class ConnState {
    /**
     * Declaration order sets each ordinal; reordering changes any comparison based on ordinal.
     */
    IDLE,

    CONNECTING,

    INIT,

    CONNECTED,

    FAILED
}
