/*
 * Sends one command over a pair of byte streams and collects the reply text up to the '>' prompt,
 * running on the IO dispatcher. A subclass must set input and output before exchange is called, or
 * it throws.
 */
package com.allelio.app.obd

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

abstract class StreamTransport : ObdTransport {
    protected var input: InputStream? = null
    protected var output: OutputStream? = null

    override suspend fun exchange(cmd: String, timeoutMs: Long): String = withContext(Dispatchers.IO) {
        val inp = input ?: throw IOException("not open")
        val out = output ?: throw IOException("not open")
        // Drops bytes left over from an earlier reply so they cannot end up at the front of this
        // one.
        while (inp.available() > 0) inp.read()
        out.write("$cmd\r".toByteArray(Charsets.US_ASCII))
        out.flush()
        val sb = StringBuilder()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (inp.available() > 0) {
                val b = inp.read()
                if (b < 0) throw IOException("closed")
                val c = b.toChar()
                // The '>' prompt ends the reply and is not included in it, while zero bytes are
                // skipped.
                if (c == '>') return@withContext sb.toString()
                if (b != 0) sb.append(c)
            } else delay(4)
        }
        throw ObdTimeout()
    }
}
