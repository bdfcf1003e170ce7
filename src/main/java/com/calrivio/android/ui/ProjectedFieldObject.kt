/*
 * Pairs a field object with an integer pixel position.
 */
package com.calrivio.android.ui

import com.calrivio.android.model.FieldObject

internal data class ProjectedFieldObject(
    val fieldObject: FieldObject,
    val xPx: Int,
    val yPx: Int,
)
