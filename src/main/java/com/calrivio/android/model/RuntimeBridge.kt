/*
 * Bundles surface runtime state, social objects and a member count, all with defaults.
 */
package com.calrivio.android.model

data class RuntimeBridge(
    val surfaceRuntime: RuntimeSurfaceRuntime = RuntimeSurfaceRuntime(),
    val socialObjects: SocialObjects = SocialObjects(),
    val memberCount: Int = 0,
)
