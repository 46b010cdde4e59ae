package com.allelio.app

/** Standard-`key`-Lambda — liefert keinen Schlüssel. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, including a null item.
     */
    override fun invoke(item: Any?) = null
}
