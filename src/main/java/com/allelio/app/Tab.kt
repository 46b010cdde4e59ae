/*
 * Lists the five navigation tabs, each pairing a label resource with a rounded Material icon.
 */
package com.allelio.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * title is a string resource ID rather than text, so callers must resolve it before display.
 */
enum class Tab(val title: Int, val icon: ImageVector) {
    DASH(R.string.tab_dash, Icons.Rounded.Speed),
    ERRORS(R.string.tab_errors, Icons.Rounded.NotificationsActive),
    SENSORS(R.string.tab_sensors, Icons.Rounded.Insights),
    TRIP(R.string.tab_trip, Icons.Rounded.Route),
    MORE(R.string.tab_more, Icons.Rounded.MoreHoriz),
}
