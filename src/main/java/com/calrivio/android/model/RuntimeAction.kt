/*
 * Pairs a key and a display label with a URL.
 */
package com.calrivio.android.model

data class RuntimeAction(
    val key: String,
    val label: String,
    val url: String,
)
