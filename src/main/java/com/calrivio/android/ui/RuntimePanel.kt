package com.calrivio.android.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.calrivio.android.model.RuntimeAction
import com.calrivio.android.model.RuntimeSnapshot

private const val WebPanelFallback = "Native panel unavailable; loading web panel."

/**
 * The open panel over the chrome: its native payload, or the web panel when the service gave none.
 */
@Composable
internal fun RuntimePanel(snapshot: RuntimeSnapshot, onClose: () -> Unit, onOpenAction: (RuntimeAction) -> Unit) {
    val title = snapshot.panelTitle ?: return
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)).safeDrawingPadding().padding(12.dp)) {
        RuntimeCard(modifier = Modifier.fillMaxSize()) {
            TitleRow(title, "Close panel", onClose)
            snapshot.panelMessage?.let { Text(it, color = SecondaryText, fontSize = 12.sp) }
            val payload = snapshot.panel
            val url = snapshot.panelUrl
            if (payload != null) {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    RuntimePayloadContent(payload, onOpenAction)
                }
            } else if (snapshot.panelMessage == WebPanelFallback && url != null) {
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            webViewClient = RuntimeWebViewClient(null)
                        }
                    },
                    update = { webView -> if (webView.url != url) webView.loadUrl(url) },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
