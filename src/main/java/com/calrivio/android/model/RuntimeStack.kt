/*
 * Describes a stack's slot, orientation, ordered surface IDs and optional focused surface.
 */
package com.calrivio.android.model

data class RuntimeStack(
    val stackId: String,
    val slot: String,
    val orientation: String,
    val focusedSurfaceId: String?,
    val surfaceOrder: List<String>,
)
