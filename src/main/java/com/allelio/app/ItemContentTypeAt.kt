package com.allelio.app

/** Liefert den Inhaltstyp des Eintrags am Index über [contentType]. */
class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule: an out-of-range index throws before contentType is called.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
