package com.allelio.app

/** Connection state with the adapter. */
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
