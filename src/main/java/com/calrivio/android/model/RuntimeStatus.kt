/*
 * Enumerates the runtime status values; RuntimeSnapshot defaults to CONNECTING.
 */
package com.calrivio.android.model

enum class RuntimeStatus {
    CONNECTING,
    AUTHENTICATING,
    AUTH_REQUIRED,
    WORLD_UNAVAILABLE,
    READY,
}
