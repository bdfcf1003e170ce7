package com.calrivio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.calrivio.android.model.RuntimeSnapshot
import com.calrivio.android.model.WorkspaceKind

/**
 * The bottom layer: the AR field while the FIELD workspace is shown, a plain background in CARRY.
 */
@Composable
internal fun FieldLayer(snapshot: RuntimeSnapshot, hasCameraPermission: Boolean) {
    if (snapshot.workspaceKind == WorkspaceKind.FIELD) {
        ArFieldLayer(snapshot = snapshot, cameraEnabled = hasCameraPermission)
    } else {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0E1416)))
    }
}
