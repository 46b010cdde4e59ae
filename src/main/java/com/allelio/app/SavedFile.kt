/*
 * Serializable record holding a file's name, URI string, time and MIME type.
 */
package com.allelio.app

import kotlinx.serialization.Serializable

@Serializable
data class SavedFile(val name: String, val uri: String, val time: Long, val mime: String)
