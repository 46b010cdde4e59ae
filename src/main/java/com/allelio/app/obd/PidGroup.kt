/*
 * Lists the groups that catalogue PIDs are sorted into, each with a string-resource title.
 */
package com.allelio.app.obd

import androidx.annotation.StringRes
import com.allelio.app.R

enum class PidGroup(@StringRes val title: Int) {
    ENGINE(R.string.grp_engine),
    FUEL(R.string.grp_fuel),
    AIR(R.string.grp_air),
    EXHAUST(R.string.grp_exhaust),
    OTHER(R.string.grp_other),
}
