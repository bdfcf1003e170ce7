/*
 * Enumerates four form kinds: three create items and one starts a thread.
 */
package com.calrivio.android.model

enum class RuntimeFormKind {
    CREATE_CONVERSATION,
    CREATE_COMMUNITY,
    START_THREAD,
    CREATE_CALENDAR,
}
