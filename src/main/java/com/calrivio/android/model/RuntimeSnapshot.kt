package com.calrivio.android.model

/**
 * Defaults describe the initial connecting state with no identity or surfaces loaded. Center and
 * panel each keep their own nullable title, URL, payload and message.
 */
data class RuntimeSnapshot(
    val status: RuntimeStatus = RuntimeStatus.CONNECTING,
    val message: String = "Connecting to Calrivio runtime.",
    val endpoints: RuntimeEndpoints = RuntimeEndpoints(),
    val identity: RuntimeIdentity? = null,
    val world: RuntimeWorld = RuntimeWorld(),
    val workspaceKind: WorkspaceKind = WorkspaceKind.CARRY,
    val focusedSurfaceId: String? = null,
    val fieldPlaces: RuntimeFieldPlacesState = RuntimeFieldPlacesState(),
    val centerTitle: String? = null,
    val centerUrl: String? = null,
    val centerPayload: RuntimePanelPayload? = null,
    val centerMessage: String? = null,
    val authUrl: String? = null,
    val panelTitle: String? = null,
    val panelUrl: String? = null,
    val panelPayload: RuntimePanelPayload? = null,
    val panelMessage: String? = null,
    val formState: RuntimeFormState? = null,
)
