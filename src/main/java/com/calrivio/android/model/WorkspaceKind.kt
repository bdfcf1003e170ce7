/*
 * Enumerates exactly two workspace kinds, CARRY and FIELD, with no other values.
 */
package com.calrivio.android.model

enum class WorkspaceKind {
    CARRY,
    FIELD,
}
