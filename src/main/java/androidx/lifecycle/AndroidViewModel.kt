package androidx.lifecycle

import android.app.Application

// Desktop replacement for the Android `AndroidViewModel`.
open class AndroidViewModel(private val application: Application) : ViewModel() {
    /**
     * Erased cast: a wrong T throws ClassCastException at the caller, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
