/*
 * Keeps a form kind, three strings and three callbacks, and on each invoke hands them, the changed
 * integer and the caller's composer and flags to runtimeFormFieldsRestart.
 */
package com.calrivio.android.ui

import androidx.compose.runtime.Composer
import com.calrivio.android.model.RuntimeFormKind

class RuntimeFormFieldsRestart(
    val kind: RuntimeFormKind,
    val firstText: String,
    val secondText: String,
    val thirdText: String,
    val onFirstTextChange: Function1<String, Unit>,
    val onSecondTextChange: Function1<String, Unit>,
    val onToggle: Function1<Boolean, Unit>,
    val changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Unit {
        // This is the only holder in this group without a defaults field, so the call ends with
        // changed, composer and flags. Among the texts, only the first two have change callbacks,
        // and onToggle takes a Boolean.
        return runtimeFormFieldsRestart(
            this.kind,
            this.firstText,
            this.secondText,
            this.thirdText,
            this.onFirstTextChange,
            this.onSecondTextChange,
            this.onToggle,
            this.changed,
            composer,
            flags
        )
    }
}
