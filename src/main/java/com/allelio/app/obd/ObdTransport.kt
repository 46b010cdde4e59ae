package com.allelio.app.obd

/**
 * A connection to an OBD adapter. [exchange] sends a command and returns the
 * response, waiting at most [timeoutMs] milliseconds.
 */
interface ObdTransport {
    suspend fun open()
    suspend fun exchange(cmd: String, timeoutMs: Long): String
    /**
     * Unlike open and exchange, this does not suspend, so it can be called outside a coroutine.
     */
    fun close()
}
