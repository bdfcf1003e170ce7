package com.calrivio.android.model

/**
 * Named by RuntimeDraftPanelRestart; no member of it is read.
 */
class RuntimeAppleDraft
