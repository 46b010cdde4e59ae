package android.app

import android.content.Context

/**
 * `android.app.Application` stub — extends Context. The desktop port has
 * no lifecycle concept, so this is a type-only stand-in.
 */
open class Application : Context()
