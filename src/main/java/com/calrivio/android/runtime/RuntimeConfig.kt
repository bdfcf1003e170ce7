package com.calrivio.android.runtime

import com.calrivio.android.model.RuntimeEndpoints

object RuntimeConfig {
    val endpoints = RuntimeEndpoints(
        hub = "https://corvid.example",
        shell = "https://web.corvid.example",
        api = "https://api.corvid.example",
        world = "https://world.corvid.example",
        find = "https://find.corvid.example",
        social = "https://social.corvid.example",
        time = "https://time.corvid.example",
    )

    const val userAgent: String = "CorvidAndroid/0.2 RuntimeClient/2"
}
