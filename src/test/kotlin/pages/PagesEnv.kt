package pages

import android.app.Application
import java.io.File

/** One scratch home/data folder and one car facts stand-in (stubs/carfacts.py) for the pages tests of a run. */
object PagesEnv {
    val dir: File = kotlin.io.path.createTempDirectory("allelio-pages").toFile().also {
        System.setProperty("user.home", it.path)
        System.setProperty("allelio.vpicApi", "http://127.0.0.1:9")   // closed: VIN decode stays local
        Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() })
    }
    val app = object : Application() { override val filesDir get() = dir }

    private val facts: String by lazy {
        val p = ProcessBuilder("python3", "stubs/carfacts.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        "http://127.0.0.1:" + p.inputStream.bufferedReader().readLine().trim()
    }

    /** Points CarFacts at the stand-in (started once), or at a closed port when [online] is false. */
    fun factsApi(online: Boolean = true) {
        System.setProperty("allelio.factsApi", if (online) facts else "http://127.0.0.1:9")
    }
}
