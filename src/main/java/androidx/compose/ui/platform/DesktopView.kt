/*
 * Plain holder for a keep-screen-on flag; LocalView's default creates a fresh one.
 */
package androidx.compose.ui.platform

class DesktopView {
    var keepScreenOn: Boolean = false
}
