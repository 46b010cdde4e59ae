package com.allelio.app

/** Liefert den Schlüssel des Eintrags am Index über [key]. */
class ItemKeyAt(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
