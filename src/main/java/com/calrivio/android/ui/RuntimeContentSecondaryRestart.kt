/*
 * Follows the same capture-and-replay shape as RuntimeContentPrimaryRestart, with an identical
 * field list in the same order. Here invoke targets runtimeContentSecondaryRestart and is written
 * as an expression body.
 */
package com.calrivio.android.ui

import androidx.compose.runtime.Composer
import com.calrivio.android.model.RuntimeFormKind
import com.calrivio.android.model.RuntimeSnapshot

class RuntimeContentSecondaryRestart(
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
     * Arguments are passed positionally in field order, then composer and flags. The trailing
     * comma after flags is permitted by Kotlin and adds no parameter. Because the fields mirror
     * the primary holder, keep the two orders in step if either changes.
     */
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Unit = runtimeContentSecondaryRestart(
            this.snapshot, this.onFormKindChange, this.onFirstAction, this.onFirstTextChange, this.onTextPairChange, this.onSecondAction, this.onSecondTextChange, this.onThirdTextChange,
            this.onThirdAction, this.onFourthAction, this.firstFlag, this.secondFlag, this.onFifthAction, this.onSixthAction, this.changed, this.defaults,
            composer, flags,
        )
}
