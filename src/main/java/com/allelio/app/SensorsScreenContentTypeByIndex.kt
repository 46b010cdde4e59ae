package com.allelio.app

import com.allelio.app.obd.Pid

/** Maps an item index to the content type of the item at that index. */
internal class SensorsScreenContentTypeByIndex(
    private val contentType: (Pid) -> Any?,
    private val items: List<Pid>,
): (Int) -> Any? {
    /**
     * The index must be within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
