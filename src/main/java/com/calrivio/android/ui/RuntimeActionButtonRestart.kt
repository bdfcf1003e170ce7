/*
 * Holds one fixed set of button arguments and replays them: each invoke passes all eight stored
 * values to runtimeActionButtonRestart, unchanged and in constructor order, followed by the
 * composer and flags that the caller supplies.
 */
package com.calrivio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class RuntimeActionButtonRestart(
    val text: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val modifier: Modifier,
    val onAction: Function0<Unit>,
    val content: Function3<RowScope, Composer, Int, Unit>,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Unit {
        // The stored changed and defaults values go through exactly as they were captured, so only
        // composer and flags can differ from one call to the next.
        return runtimeActionButtonRestart(
            this.text,
            this.firstFlag,
            this.secondFlag,
            this.modifier,
            this.onAction,
            this.content,
            this.changed,
            this.defaults,
            composer,
            flags
        )
    }
}
