/*
 * Groups runtime surfaces with their stacks, and both lists default to empty.
 */
package com.calrivio.android.model

data class RuntimeSurfaceRuntime(
    val surfaces: List<RuntimeSurface> = emptyList(),
    val stacks: List<RuntimeStack> = emptyList(),
)
