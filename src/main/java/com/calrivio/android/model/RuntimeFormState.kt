package com.calrivio.android.model

/**
 * Status is null and submitting false unless a caller sets them.
 */
data class RuntimeFormState(
    val kind: RuntimeFormKind,
    val title: String,
    val action: RuntimeAction,
    val status: String? = null,
    val submitting: Boolean = false,
)
