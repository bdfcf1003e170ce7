/*
 * Captures a snapshot, ten callbacks and the changed and defaults integers for
 * runtimeSectionRestart. Whenever invoke runs, it calls that function again with them plus the
 * supplied composer and flags.
 */
package com.calrivio.android.ui

import androidx.compose.runtime.Composer
import com.calrivio.android.model.RuntimeFormKind
import com.calrivio.android.model.RuntimeSnapshot

/**
 * The field list resembles the primary and secondary content holders but drops their two Boolean
 * flags and their fifth and sixth actions. It adds onFourthTextChange between onThirdTextChange
 * and onThirdAction.
 */
class RuntimeSectionRestart(
    val snapshot: RuntimeSnapshot,
    val onFormKindChange: ((RuntimeFormKind) -> Unit),
    val onFirstAction: Function0<Unit>,
    val onFirstTextChange: Function1<String, Unit>,
    val onTextPairChange: Function2<String, String, Unit>,
    val onSecondAction: Function0<Unit>,
    val onSecondTextChange: Function1<String, Unit>,
    val onThirdTextChange: Function1<String, Unit>,
    val onFourthTextChange: Function1<String, Unit>,
    val onThirdAction: Function0<Unit>,
    val onFourthAction: Function0<Unit>,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Unit {
        // Fields are read from this instance at each call, but because all of them are val, the
        // same references are sent every time. Only composer and flags differ between calls.
        return runtimeSectionRestart(
            this.snapshot,
            this.onFormKindChange,
            this.onFirstAction,
            this.onFirstTextChange,
            this.onTextPairChange,
            this.onSecondAction,
            this.onSecondTextChange,
            this.onThirdTextChange,
            this.onFourthTextChange,
            this.onThirdAction,
            this.onFourthAction,
            this.changed,
            this.defaults,
            composer,
            flags
        )
    }
}
