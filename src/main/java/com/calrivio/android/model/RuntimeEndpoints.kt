/*
 * Groups one base URL per service, each with a default HTTPS host, so a no-argument instance
 * already has every endpoint set.
 */
package com.calrivio.android.model

data class RuntimeEndpoints(
    val account: String = "https://platform.example",
    val web: String = "https://web.platform.example",
    val api: String = "https://api.platform.example",
    val maps: String = "https://maps.platform.example",
    val world: String = "https://world.platform.example",
    val find: String = "https://find.platform.example",
    val social: String = "https://social.platform.example",
    val time: String = "https://time.platform.example",
)
