/*
 * Backs StreamTransport with a TCP socket: open connects on the IO dispatcher and sets the
 * inherited input and output to the socket's streams, and close shuts the socket, ignoring errors.
 */
package com.allelio.app

import com.allelio.app.obd.StreamTransport
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** TCP link to ELM327 Wi-Fi bridges. */
class TcpTransport(
    private val host: String,
    private val port: Int,
) : StreamTransport() {

    private var socket: Socket? = null

    override suspend fun open() {
        withContext(Dispatchers.IO) {
            val s = Socket()
            // The connect attempt throws if it takes over 6000 ms.
            s.connect(InetSocketAddress(host, port), 6000)
            s.tcpNoDelay = true
            socket = s
            input = s.getInputStream()
            output = s.getOutputStream()
        }
    }

    override fun close() {
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        socket = null
    }
}
