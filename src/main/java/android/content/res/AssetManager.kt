package android.content.res

import java.io.FileNotFoundException
import java.io.InputStream

/** `android.content.res.AssetManager` stub backed by the classpath —
 *  assets are read from the `/assets/` resource tree.
 *  Only [open] is supported. */
class AssetManager {
    /** Open an asset by its name-relative-to-assets/ path. Throws
     *  [java.io.FileNotFoundException] when missing (matching the
     *  Android contract). */
    fun open(path: String): InputStream =
        AssetManager::class.java.getResourceAsStream("/assets/$path")
            ?: throw FileNotFoundException(path)
}
