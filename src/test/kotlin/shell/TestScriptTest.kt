/*
 * Runs TestScript's car step twice on a view model whose data folder is a fresh temporary one. It
 * checks that the car is saved once under its fixed id and made active, and that the skip flag is
 * set.
 */
package shell

import android.app.Application
import com.allelio.app.ObdViewModel
import com.allelio.desktop.TestScript
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class TestScriptTest {

    @Test fun carStepSavesAndSelectsTheCar() {
        val dir = kotlin.io.path.createTempDirectory("allelio-shell").toFile()
        val vm = ObdViewModel(object : Application() { override val filesDir: File get() = dir })
        TestScript.car(vm, "sedan2024")
        TestScript.car(vm, "sedan2024")
        assertEquals("test-sedan2024", vm.settings.activeCarId)
        assertEquals("Test sedan2", vm.activeCar?.name)
        // The second run replaces the first car instead of adding another.
        assertEquals(1, vm.data.cars.count { it.id == "test-sedan2024" })
        assertTrue(TestScript.skip.value)
    }
}
