package com.allelio.app.obd

import androidx.annotation.StringRes
import com.allelio.app.R

/**
 * Each group holds a string resource id for its title.
 */
enum class PidGroup(@StringRes val title: Int) {
    ENGINE(R.string.group_engine),
    FUEL(R.string.group_fuel),
    AIR(R.string.group_air),
    EXHAUST(R.string.group_exhaust),
    OTHER(R.string.group_other),
}
