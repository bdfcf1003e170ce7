/*
 * Groups panel items under one title; item order is the list's order.
 */
package com.calrivio.android.model

data class RuntimePanelSection(
    val title: String,
    val items: List<RuntimePanelItem>,
)
