package com.calrivio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.calrivio.android.model.RuntimeAppleDraft
import com.calrivio.android.model.RuntimeFormKind
import com.calrivio.android.model.RuntimeSnapshot

// The targets of the *Restart classes. Nothing constructs those classes (the Compose compiler
// makes the app's own restart scopes), so each target takes its class's arguments and draws nothing.

fun runtimeActionButtonRestart(
    text: String, firstFlag: Boolean, secondFlag: Boolean, modifier: Modifier, onAction: () -> Unit,
    content: Function3<RowScope, Composer, Int, Unit>, changed: Int, defaults: Int, composer: Composer, flags: Int,
) = Unit

fun runtimeContentPrimaryRestart(
    snapshot: RuntimeSnapshot, onFormKindChange: (RuntimeFormKind) -> Unit, onFirstAction: () -> Unit,
    onFirstTextChange: (String) -> Unit, onTextPairChange: (String, String) -> Unit, onSecondAction: () -> Unit,
    onSecondTextChange: (String) -> Unit, onThirdTextChange: (String) -> Unit, onThirdAction: () -> Unit,
    onFourthAction: () -> Unit, firstFlag: Boolean, secondFlag: Boolean, onFifthAction: () -> Unit,
    onSixthAction: () -> Unit, changed: Int, defaults: Int, composer: Composer, flags: Int,
) = Unit

fun runtimeContentSecondaryRestart(
    snapshot: RuntimeSnapshot, onFormKindChange: (RuntimeFormKind) -> Unit, onFirstAction: () -> Unit,
    onFirstTextChange: (String) -> Unit, onTextPairChange: (String, String) -> Unit, onSecondAction: () -> Unit,
    onSecondTextChange: (String) -> Unit, onThirdTextChange: (String) -> Unit, onThirdAction: () -> Unit,
    onFourthAction: () -> Unit, firstFlag: Boolean, secondFlag: Boolean, onFifthAction: () -> Unit,
    onSixthAction: () -> Unit, changed: Int, defaults: Int, composer: Composer, flags: Int,
) = Unit

fun runtimeDraftPanelRestart(
    snapshot: RuntimeSnapshot, onFirstAction: () -> Unit, onDraftChange: (RuntimeAppleDraft) -> Unit,
    onItemTextChange: (Int, String) -> Unit, firstFlag: Boolean, secondFlag: Boolean, onSecondAction: () -> Unit,
    modifier: Modifier, changed: Int, defaults: Int, composer: Composer, flags: Int,
) = Unit

fun runtimeFormFieldsRestart(
    kind: RuntimeFormKind, firstText: String, secondText: String, thirdText: String,
    onFirstTextChange: (String) -> Unit, onSecondTextChange: (String) -> Unit, onToggle: (Boolean) -> Unit,
    changed: Int, composer: Composer, flags: Int,
) = Unit

fun runtimeFormPanelRestart(
    snapshot: RuntimeSnapshot, onFormKindChange: (RuntimeFormKind) -> Unit, onFirstTextChange: (String) -> Unit,
    onSecondTextChange: (String) -> Unit, onFirstAction: () -> Unit, onSecondAction: () -> Unit,
    onThirdAction: () -> Unit, enabled: Boolean, modifier: Modifier, changed: Int, defaults: Int,
    composer: Composer, flags: Int,
) = Unit

fun runtimeScaffoldRestart(
    snapshot: RuntimeSnapshot, flag: Boolean, onFirstTextChange: (String) -> Unit, onFirstAction: () -> Unit,
    onSecondTextChange: (String) -> Unit, onTextPairChange: (String, String) -> Unit, onSecondAction: () -> Unit,
    onThirdTextChange: (String) -> Unit, onThirdAction: () -> Unit, onFirstToggle: (Boolean) -> Unit,
    onFourthTextChange: (String) -> Unit, onFourthAction: () -> Unit, onSecondToggle: (Boolean) -> Unit,
    onFifthAction: () -> Unit, onSixthAction: () -> Unit, onSeventhAction: () -> Unit, changed: Int,
    defaults: Int, composer: Composer, flags: Int,
) = Unit

fun runtimeSectionRestart(
    snapshot: RuntimeSnapshot, onFormKindChange: (RuntimeFormKind) -> Unit, onFirstAction: () -> Unit,
    onFirstTextChange: (String) -> Unit, onTextPairChange: (String, String) -> Unit, onSecondAction: () -> Unit,
    onSecondTextChange: (String) -> Unit, onThirdTextChange: (String) -> Unit, onFourthTextChange: (String) -> Unit,
    onThirdAction: () -> Unit, onFourthAction: () -> Unit, changed: Int, defaults: Int, composer: Composer, flags: Int,
) = Unit
