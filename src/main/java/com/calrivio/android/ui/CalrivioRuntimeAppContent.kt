/*
 * Builds the runtime screen as a full-size stack of layers, each fed the same snapshot. The field
 * layer sits at the bottom, with the chrome above it, then the panel, the sign-in panel and the
 * form dialog. The caller's handlers are passed straight through by name, so no state is held
 * here.
 */
package com.calrivio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calrivio.android.model.RuntimeAction
import com.calrivio.android.model.RuntimeSnapshot
import com.calrivio.android.model.RuntimeSurface

/**
 * Renders the field layer with the runtime chrome, panels and dialogs stacked on top of it.
 */
@Composable
internal fun CalrivioRuntimeAppContent(
    snapshot: RuntimeSnapshot,
    hasCameraPermission: Boolean,
    onFocusSurface: (String) -> Unit,
    onFieldSelected: () -> Unit,
    onFieldPlacesRadiusChange: (Int) -> Unit,
    onFieldPlacesCategoryChange: (String, Boolean) -> Unit,
    onCloseWindow: () -> Unit,
    onOpenPanel: (RuntimeSurface) -> Unit,
    onOpenAction: (RuntimeAction) -> Unit,
    onOpenServicePanel: (String) -> Unit,
    onSignIn: () -> Unit,
    onRefreshRuntime: () -> Unit,
    onClosePanel: () -> Unit,
    onCloseSignIn: () -> Unit,
    onCloseForm: () -> Unit,
    onSubmitForm: (Map<String, String>) -> Unit
) {
    // Box draws later children over earlier ones, so reordering these calls changes which layer
    // covers which.
    Box(modifier = Modifier.fillMaxSize()) {
        // Only this layer gets the camera permission flag.
        FieldLayer(snapshot = snapshot, hasCameraPermission = hasCameraPermission)
        RuntimeChrome(
            snapshot = snapshot, onFocusSurface = onFocusSurface, onFieldSelected = onFieldSelected,
            onFieldPlacesRadiusChange = onFieldPlacesRadiusChange,
            onFieldPlacesCategoryChange = onFieldPlacesCategoryChange, onCloseWindow = onCloseWindow,
            onOpenPanel = onOpenPanel, onOpenAction = onOpenAction, onOpenServicePanel = onOpenServicePanel,
            onSignIn = onSignIn, onRefreshRuntime = onRefreshRuntime
        )
        // Shares onOpenAction with the chrome, so actions from either land in one handler.
        RuntimePanel(snapshot = snapshot, onClose = onClosePanel, onOpenAction = onOpenAction)
        AuthPanel(snapshot = snapshot, onClose = onCloseSignIn, onRefreshRuntime = onRefreshRuntime)
        // Drawn last, so it covers every other layer.
        RuntimeFormDialog(snapshot = snapshot, onClose = onCloseForm, onSubmit = onSubmitForm)
    }
}
