/*
 * Stores a radius, 500 meters by default, and a default set of ten categories.
 */
package com.calrivio.android.model

data class RuntimeFieldPlacesState(
    val radiusMeters: Int = 500,
    val categories: Set<String> = setOf("coffee", "food", "gas", "hotels", "shopping", "parks", "transit", "marinas", "museums", "landmarks"),
)
