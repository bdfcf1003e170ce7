/*
 * Root of a panel tree: its sections hold items, and both the payload and its items carry actions.
 */
package com.calrivio.android.model

data class RuntimePanelPayload(
    val kind: String,
    val view: String,
    val title: String,
    val summary: String,
    val actions: List<RuntimeAction>,
    val sections: List<RuntimePanelSection>,
    val rawUrl: String,
)
