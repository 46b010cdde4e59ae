package com.allelio.app

/** Lädt die Einträge für den Auswahldialog. */
internal class PickItemsLoader(private val load: () -> List<String>) {
    /**
     * Calls load on every call; nothing is cached between calls.
     */
    suspend fun items() = load()
}
