/*
 * Declares one shared internal Activity instance that adds no members or overrides.
 */
package com.allelio.desktop

import android.app.Activity

internal object DesktopActivity : Activity()
