/*
 * Holds one status line and screen markers for the AR field.
 */
package com.calrivio.android.ui

internal data class ArFieldState(
    val status: String = "Starting ARCore field.",
    val markers: List<ProjectedFieldObject> = emptyList()
)
