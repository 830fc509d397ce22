/*
 * Kotpref-backed settings: an exit-dialog counter that starts at 0 and a first-run flag that
 * starts true.
 */
package com.eltevel

import com.chibatching.kotpref.KotprefModel

object Preferences : KotprefModel() {
    var exitDialogCounter by intPref(0)
    var firstTime by booleanPref(true)
}
