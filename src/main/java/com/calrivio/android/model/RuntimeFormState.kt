package com.calrivio.android.model

/**
 * error is null and isSubmitting false unless a caller sets them.
 */
data class RuntimeFormState(
    val kind: RuntimeFormKind,
    val title: String,
    val action: RuntimeAction,
    val error: String? = null,
    val isSubmitting: Boolean = false,
)
