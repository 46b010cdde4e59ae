package android.app

import android.content.Context

/**
 * `android.app.Activity` stub — extends Context. The class exists so
 * ported signatures that take an Activity compile; it adds no members.
 */
open class Activity : Context()
