package com.allelio.app

/** The default LazyListScope.items content type: none. */
internal object SensorsScreenDefaultKey : (Any?) -> Any? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(it: Any?): Any? = null
}
