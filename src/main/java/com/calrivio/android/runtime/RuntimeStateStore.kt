/*
 * Persists the focused surface id and the chosen workspace kind in private SharedPreferences so
 * they survive restarts. Writes use apply, so they are asynchronous. Any stored kind other than
 * FIELD, including none, reads back as CARRY.
 */
package com.calrivio.android.runtime

import android.content.Context
import android.content.SharedPreferences
import com.calrivio.android.model.WorkspaceKind

class RuntimeStateStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("calrivio_runtime_state", Context.MODE_PRIVATE)

    fun focusedSurfaceId(): String? = preferences.getString("focused_surface_id", null)

    fun workspaceKind(): WorkspaceKind =
        when (preferences.getString("workspace_kind", WorkspaceKind.CARRY.name)) {
            WorkspaceKind.FIELD.name -> WorkspaceKind.FIELD
            else -> WorkspaceKind.CARRY
        }

    fun saveFocus(surfaceId: String?) {
        preferences.edit().putString("focused_surface_id", surfaceId).apply()
    }

    fun saveWorkspace(kind: WorkspaceKind) {
        preferences.edit().putString("workspace_kind", kind.name).apply()
    }
}
