package more

import android.app.Application
import com.allelio.app.ConnState
import com.allelio.app.ObdViewModel
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Scratch home/data folder, the vPIC and ELM327 stand-ins and a demo-car view model, shared by the More tests. */
object MoreEnv {
    val dir: File = kotlin.io.path.createTempDirectory("allelio-more").toFile().also {
        System.setProperty("user.home", it.path)   // Downloads and Desk.dataDir land here
        Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() })
    }
    val app = object : Application() { override val filesDir get() = dir }

    /** Starts stubs/NAME.py on a free port (once per run) and gives its port. */
    private fun serve(name: String): Int {
        val p = ProcessBuilder("python3", "stubs/$name.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        return p.inputStream.bufferedReader().readLine().trim().toInt()
    }
    private val vpic by lazy { serve("vpic") }
    val elmPort by lazy { serve("elm327") }

    /** Points CarIdent at the vPIC stand-in. */
    fun vpicApi() = System.setProperty("allelio.vpicApi", "http://127.0.0.1:$vpic")

    /** A view model connected to the demo car with its first code scan done. */
    val demo: ObdViewModel by lazy { ObdViewModel(app).apply { connectDemo(); waitConnected() } }

    fun ObdViewModel.waitConnected() = runBlocking {
        withTimeout(30_000) { while (conn != ConnState.CONNECTED || lastScan == 0L) delay(50) }
    }
}
