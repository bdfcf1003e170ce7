/*
 * Holds the largest argument set in this group: a snapshot, one Boolean, fourteen callbacks and
 * the changed and defaults integers. It replays that set unchanged through runtimeScaffoldRestart
 * on each invoke with a composer and flags.
 */
package com.calrivio.android.ui

import androidx.compose.runtime.Composer
import com.calrivio.android.model.RuntimeSnapshot

/**
 * Unlike the content and section holders, this class stores no form-kind callback. Instead it
 * keeps two Boolean toggle callbacks alongside a pair-text callback.
 */
class RuntimeScaffoldRestart(
    val snapshot: RuntimeSnapshot,
    val flag: Boolean,
    val onFirstTextChange: Function1<String, Unit>,
    val onFirstAction: Function0<Unit>,
    val onSecondTextChange: Function1<String, Unit>,
    val onTextPairChange: Function2<String, String, Unit>,
    val onSecondAction: Function0<Unit>,
    val onThirdTextChange: Function1<String, Unit>,
    val onThirdAction: Function0<Unit>,
    val onFirstToggle: Function1<Boolean, Unit>,
    val onFourthTextChange: Function1<String, Unit>,
    val onFourthAction: Function0<Unit>,
    val onSecondToggle: Function1<Boolean, Unit>,
    val onFifthAction: Function0<Unit>,
    val onSixthAction: Function0<Unit>,
    val onSeventhAction: Function0<Unit>,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Unit {
        // Twenty arguments go across in field order. Text, toggle and action callbacks interleave,
        // and each kind shares a function type, so this order is the only thing tying each
        // callback to its slot in runtimeScaffoldRestart.
        return runtimeScaffoldRestart(
            this.snapshot,
            this.flag,
            this.onFirstTextChange,
            this.onFirstAction,
            this.onSecondTextChange,
            this.onTextPairChange,
            this.onSecondAction,
            this.onThirdTextChange,
            this.onThirdAction,
            this.onFirstToggle,
            this.onFourthTextChange,
            this.onFourthAction,
            this.onSecondToggle,
            this.onFifthAction,
            this.onSixthAction,
            this.onSeventhAction,
            this.changed,
            this.defaults,
            composer,
            flags
        )
    }
}
