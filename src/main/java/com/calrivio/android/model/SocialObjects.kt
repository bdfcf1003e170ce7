/*
 * Holds five integer counts of social items, each defaulting to zero.
 */
package com.calrivio.android.model

data class SocialObjects(
    val conversations: Int = 0,
    val communities: Int = 0,
    val events: Int = 0,
    val presence: Int = 0,
    val messages: Int = 0,
)
