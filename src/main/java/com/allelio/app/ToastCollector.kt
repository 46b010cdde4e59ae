package com.allelio.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/** Simple collector: show emitted strings as long Toasts. */
class ToastCollector(private val context: Context) :
    FlowCollector<String> {
    /**
     * Each emitted string becomes its own Toast; collect on a thread with a Looper.
     */
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
