/*
 * Declares one shared internal Application instance that adds no members or overrides.
 */
package com.allelio.desktop

import android.app.Application

internal object DesktopApplication : Application()
