@file:JvmName("DesktopStringResources")

package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import com.allelio.desktop.Strings

// Desktop shim for androidx.compose.ui.res string lookups, resolved through Strings.
@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String {
    // Read so the result depends on the current language.
    Strings.lang
    // The spread passes formatArgs as separate varargs; without it Strings.get receives one array.
    return Strings.get(id, *formatArgs)
}

@Composable
fun pluralStringResource(id: Int, count: Int, vararg formatArgs: Any): String {
    // Read so the result depends on the current language.
    Strings.lang
    // Same spread rule as stringResource applies here.
    return Strings.plural(id, count, *formatArgs)
}
