package com.calrivio.android.runtime

import com.calrivio.android.model.RuntimeEndpoints

object RuntimeConfig {
    /**
     * The Java system property calrivio.runtime, when set, puts all eight endpoints at that one base
     * URL (a runtime on this machine); it is read on each access.
     */
    val endpoints: RuntimeEndpoints
        get() = System.getProperty("calrivio.runtime")?.let { base ->
            RuntimeEndpoints(base, base, base, base, base, base, base, base)
        } ?: RuntimeEndpoints(
        account = "https://corvid.example",
        web = "https://web.corvid.example",
        api = "https://api.corvid.example",
        world = "https://world.corvid.example",
        find = "https://find.corvid.example",
        social = "https://social.corvid.example",
        time = "https://time.corvid.example",
    )

    const val userAgent: String = "CorvidAndroid/0.2 RuntimeClient/2"
}
