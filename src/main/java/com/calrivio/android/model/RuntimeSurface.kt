/*
 * Immutable record for one runtime surface: its identity, title, type, summary, key-value details,
 * actions and an optional source kind and URL.
 */
package com.calrivio.android.model

/**
 * The placement fields default to empty, null and false, so callers may leave them out.
 */
data class RuntimeSurface(
    val surfaceId: String,
    val title: String,
    val surfaceType: String,
    val summary: String,
    val details: List<Pair<String, String>>,
    val actions: List<RuntimeAction>,
    val sourceKind: String?,
    val sourceUrl: String?,
    val placementDetails: List<Pair<String, String>> = emptyList(),
    val placementMode: String? = null,
    val placementStackId: String? = null,
    val canFieldAnchor: Boolean = false,
)
