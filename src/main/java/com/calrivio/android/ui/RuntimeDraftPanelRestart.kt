/*
 * Stores the draft-panel arguments (a snapshot, four callbacks, two flags, a modifier and the
 * changed and defaults integers) and forwards them, together with a caller's composer and flags,
 * to runtimeDraftPanelRestart.
 */
package com.calrivio.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.calrivio.android.model.RuntimeAppleDraft
import com.calrivio.android.model.RuntimeSnapshot

class RuntimeDraftPanelRestart(
    val snapshot: RuntimeSnapshot,
    val onFirstAction: Function0<Unit>,
    val onDraftChange: ((RuntimeAppleDraft) -> Unit),
    val onItemTextChange: ((Int, String) -> Unit),
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val onSecondAction: Function0<Unit>,
    val modifier: Modifier,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Unit {
        // The modifier is passed exactly as stored, and this class substitutes nothing for it.
        // onItemTextChange takes an Int and a String, so it cannot be swapped with the Function0
        // actions without a compile error.
        return runtimeDraftPanelRestart(
            this.snapshot,
            this.onFirstAction,
            this.onDraftChange,
            this.onItemTextChange,
            this.firstFlag,
            this.secondFlag,
            this.onSecondAction,
            this.modifier,
            this.changed,
            this.defaults,
            composer,
            flags
        )
    }
}
