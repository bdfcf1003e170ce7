/*
 * One panel entry; metadata is a list of pairs, so order and duplicate keys are kept.
 */
package com.calrivio.android.model

data class RuntimePanelItem(
    val id: String,
    val title: String,
    val summary: String,
    val metadata: List<Pair<String, String>>,
    val actions: List<RuntimeAction>,
)
