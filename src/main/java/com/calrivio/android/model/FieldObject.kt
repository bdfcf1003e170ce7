/*
 * Holds one item's id, type, title and summary, plus optional coordinates, distance, bearing and
 * east/north offsets that default to null.
 */
package com.calrivio.android.model

data class FieldObject(
    val id: String,
    val type: String,
    val title: String,
    val summary: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val distanceMeters: Double? = null,
    val bearingDegrees: Double? = null,
    val eastMeters: Double? = null,
    val northMeters: Double? = null,
)
