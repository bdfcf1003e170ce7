/*
 * Captures a snapshot, eleven callbacks, two Boolean flags and the changed and defaults integers,
 * so the same call to runtimeContentPrimaryRestart can be repeated later from a plain (Composer,
 * Int) -> Unit function.
 */
package com.calrivio.android.ui

import androidx.compose.runtime.Composer
import com.calrivio.android.model.RuntimeFormKind
import com.calrivio.android.model.RuntimeSnapshot

class RuntimeContentPrimaryRestart(
    val snapshot: RuntimeSnapshot,
    val onFormKindChange: ((RuntimeFormKind) -> Unit),
    val onFirstAction: Function0<Unit>,
    val onFirstTextChange: Function1<String, Unit>,
    val onTextPairChange: Function2<String, String, Unit>,
    val onSecondAction: Function0<Unit>,
    val onSecondTextChange: Function1<String, Unit>,
    val onThirdTextChange: Function1<String, Unit>,
    val onThirdAction: Function0<Unit>,
    val onFourthAction: Function0<Unit>,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val onFifthAction: Function0<Unit>,
    val onSixthAction: Function0<Unit>,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Nothing is computed here. Every field is a val, so repeated invokes send the same references
     * each time, and only composer and flags vary.
     */
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Unit {
        // The argument order must match runtimeContentPrimaryRestart's parameters exactly. The two
        // Boolean flags sit between onFourthAction and onFifthAction, and several neighbouring
        // callbacks share a function type, so a swap would still compile but would wire callbacks
        // to the wrong slots.
        return runtimeContentPrimaryRestart(
            this.snapshot,
            this.onFormKindChange,
            this.onFirstAction,
            this.onFirstTextChange,
            this.onTextPairChange,
            this.onSecondAction,
            this.onSecondTextChange,
            this.onThirdTextChange,
            this.onThirdAction,
            this.onFourthAction,
            this.firstFlag,
            this.secondFlag,
            this.onFifthAction,
            this.onSixthAction,
            this.changed,
            this.defaults,
            composer,
            flags
        )
    }
}
