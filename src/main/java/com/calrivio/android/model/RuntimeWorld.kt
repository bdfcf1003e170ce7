/*
 * Bundles surfaces, stacks, field objects, field surfaces, social counts and a member count, and
 * every property defaults to empty or zero.
 */
package com.calrivio.android.model

data class RuntimeWorld(
    val surfaces: List<RuntimeSurface> = emptyList(),
    val stacks: List<RuntimeStack> = emptyList(),
    val poiObjects: List<FieldObject> = emptyList(),
    val fieldSurfaces: List<RuntimeSurface> = emptyList(),
    val socialObjects: SocialObjects = SocialObjects(),
    val memberCount: Int = 0,
)
