/*
 * Holds one immutable picture of the runtime's state. Every field has a default, so a bare
 * RuntimeSnapshot() describes the connecting state with no identity, focused surface, panels or
 * form.
 */
package com.calrivio.android.model

/**
 * Center-surface fields and panel fields form two matching groups of title, URL, payload and
 * message; copy() changes only the fields it is given.
 */
data class RuntimeSnapshot(
    val status: RuntimeStatus = RuntimeStatus.CONNECTING,
    val message: String = "Connecting to Calrivio runtime.",
    val endpoints: RuntimeEndpoints = RuntimeEndpoints(),
    val identity: RuntimeIdentity? = null,
    val world: RuntimeWorld = RuntimeWorld(),
    val workspaceKind: WorkspaceKind = WorkspaceKind.CARRY,
    val focusedSurfaceId: String? = null,
    val fieldPlacesState: RuntimeFieldPlacesState = RuntimeFieldPlacesState(),
    val centerSurfaceTitle: String? = null,
    val centerSurfaceUrl: String? = null,
    val centerPanel: RuntimePanelPayload? = null,
    val centerSurfaceMessage: String? = null,
    val signInUrl: String? = null,
    val panelTitle: String? = null,
    val panelUrl: String? = null,
    val panel: RuntimePanelPayload? = null,
    val panelMessage: String? = null,
    val formState: RuntimeFormState? = null,
)
