/*
 * Captures the form panel's snapshot, a form-kind callback, two text callbacks, three action
 * callbacks, an enabled flag, a modifier and the changed and defaults integers. It replays them
 * through runtimeFormPanelRestart whenever it is invoked with a composer and flags.
 */
package com.calrivio.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.calrivio.android.model.RuntimeFormKind
import com.calrivio.android.model.RuntimeSnapshot

class RuntimeFormPanelRestart(
    val snapshot: RuntimeSnapshot,
    val onFormKindChange: ((RuntimeFormKind) -> Unit),
    val onFirstTextChange: Function1<String, Unit>,
    val onSecondTextChange: Function1<String, Unit>,
    val onFirstAction: Function0<Unit>,
    val onSecondAction: Function0<Unit>,
    val onThirdAction: Function0<Unit>,
    val enabled: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Unit {
        // The positional order must follow the target's parameters. onFirstTextChange and
        // onSecondTextChange share a type, as do the three Function0 actions, so reordering either
        // group would compile silently while swapping behaviour.
        return runtimeFormPanelRestart(
            this.snapshot,
            this.onFormKindChange,
            this.onFirstTextChange,
            this.onSecondTextChange,
            this.onFirstAction,
            this.onSecondAction,
            this.onThirdAction,
            this.enabled,
            this.modifier,
            this.changed,
            this.defaults,
            composer,
            flags
        )
    }
}
