/*
 * Immutable value holding one identity; equality compares id, display name and email.
 */
package com.calrivio.android.model

data class RuntimeIdentity(
    val id: String,
    val displayName: String,
    val email: String,
)
