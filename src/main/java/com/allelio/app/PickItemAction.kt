package com.allelio.app

/** `onPick(item)` als parameterloses Lambda für `clickable`. */
internal class PickItemAction(
    private val onPick: (String) -> Unit,
    private val item: String,
) : () -> Unit {
    /**
     * The item is fixed at construction; each call reports that same string.
     */
    override fun invoke() = onPick(item)
}
