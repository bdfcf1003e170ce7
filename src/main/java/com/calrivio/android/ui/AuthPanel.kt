package com.calrivio.android.ui

import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.calrivio.android.model.RuntimeSnapshot

/**
 * The sign-in page in a web view. Once a page finishes on the return_to address, rather than on
 * the sign-in page itself, the runtime is refreshed with the new session cookie.
 */
@Composable
internal fun AuthPanel(snapshot: RuntimeSnapshot, onClose: () -> Unit, onRefreshRuntime: () -> Unit) {
    val signInUrl = snapshot.signInUrl ?: return
    val refresh by rememberUpdatedState(onRefreshRuntime)
    val signInPage = signInUrl.substringBefore('?')
    val returnTo = Uri.parse(signInUrl).getQueryParameter("return_to").orEmpty()
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)).safeDrawingPadding().padding(12.dp)) {
        RuntimeCard(modifier = Modifier.fillMaxSize()) {
            TitleRow("Sign in", "Close sign-in", onClose)
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = RuntimeWebViewClient { finished ->
                            if (returnTo.isNotBlank() && finished.startsWith(returnTo) && !finished.startsWith(signInPage)) refresh()
                        }
                        loadUrl(signInUrl)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
