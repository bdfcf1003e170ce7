/*
 * Draws an AR view: a full-screen GLSurfaceView rendered by an ArFieldController, with Compose
 * badges laid over it at the pixel positions the controller reports. The controller pushes each
 * new ArFieldState through a callback into Compose state, and every change recomposes the marker
 * layer. Lifecycle events and the camera flag drive the session: POIs from the snapshot are pushed
 * before each resume, pause follows the host, and the session closes on destroy or when the effect
 * is disposed. Without camera permission, or while no markers are known, a status line is drawn
 * near the bottom instead.
 */
package com.calrivio.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Rect
import android.opengl.GLSurfaceView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.calrivio.android.model.FieldObject
import com.calrivio.android.model.RuntimeSnapshot
import kotlin.math.roundToInt

/**
 * Distance bounds in meters, internal so that other code in this module can share them.
 */
internal const val ArNearPlaneMeters = 0.1f
internal const val ArFarPlaneMeters = 10_000f
private val MarkerTint = Color(0xFFFFD08A)

@Composable
fun ArFieldLayer(snapshot: RuntimeSnapshot, cameraEnabled: Boolean) {
    val context = LocalContext.current
    val activity = findActivity(context)
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current

    // These must match FieldObjectBadge: 156.dp is its fixed width, and 58.dp is taken as the
    // distance from the badge top down to its pin. At density 2, a marker at x=500 puts the
    // badge's left edge at 500-156=344.
    val markerWidthPx = with(density) { 156.dp.toPx() }
    val markerAnchorHeightPx = with(density) { 58.dp.toPx() }

    // The controller replaces the whole state object rather than changing it in place, so each
    // update is one recomposition.
    var arState by remember { mutableStateOf(ArFieldState()) }

    // Keyed on the activity, so a new controller is built only when the activity changes. With no
    // activity this is null: every controller?. call does nothing and the GL view gets an
    // EmptyRenderer.
    val controller = remember(activity) {
        activity?.let { ArFieldController(it) { next -> arState = next } }
    }

    // Read by the lifecycle observer, which outlives the snapshot that it was set up with.
    val currentPois by rememberUpdatedState(snapshot.world.poiObjects)

    // The effect restarts when the owner, the controller or the camera flag changes. Disposing the
    // previous run closes the session first, so turning the camera off closes it here.
    DisposableEffect(lifecycleOwner, controller, cameraEnabled) {
        val observer = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                if (cameraEnabled) {
                    controller?.updatePois(currentPois)
                    controller?.resume()
                }
            }

            override fun onPause(owner: LifecycleOwner) {
                controller?.pause()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                controller?.close()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (cameraEnabled && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            controller?.updatePois(snapshot.world.poiObjects)
            controller?.resume()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // With the observer gone, onDestroy can no longer close the session, so leaving the
            // effect closes it; the controller stays reusable, as resume builds a new session.
            controller?.close()
        }
    }

    // The effect restarts only when the POI list stops comparing equal, and each new list is
    // handed to the controller.
    LaunchedEffect(snapshot.world.poiObjects) {
        controller?.updatePois(snapshot.world.poiObjects)
    }

    // Resumes as soon as permission turns the flag on. Nothing here pauses when the flag turns
    // off; that case is handled by disposal of the DisposableEffect.
    LaunchedEffect(cameraEnabled, controller) {
        if (cameraEnabled) {
            controller?.updatePois(snapshot.world.poiObjects)
            controller?.resume()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory runs once, so the renderer chosen here is fixed for the view's life.
        // GLSurfaceView accepts setRenderer only once.
        AndroidView(
            factory = { viewContext ->
                GLSurfaceView(viewContext).apply {
                    // The view uses a GLES 2.0 context. Keeping the EGL context across pause
                    // spares the renderer from rebuilding its GL resources on every resume.
                    setEGLContextClientVersion(2)
                    setPreserveEGLContextOnPause(true)
                    // This keeps the surface below the window contents, so the Compose badges
                    // drawn after it stay visible.
                    setZOrderMediaOverlay(false)
                    setRenderer(controller ?: EmptyRenderer())
                    renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        Box(modifier = Modifier.fillMaxSize()) {
            if (!cameraEnabled) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawStatus("Camera permission required for AR field.")
                }
            } else {
                arState.markers.forEach { marker ->
                    FieldObjectBadge(
                        fieldObject = marker.fieldObject,
                        tint = MarkerTint,
                        compact = true,
                        // Center the badge horizontally and lift it so its pin sits on the projected point.
                        modifier = Modifier.offset {
                            // The offset lambda runs in the layout phase, so a new marker position
                            // shifts the badge without recomposing it.
                            IntOffset(
                                x = marker.xPx - (markerWidthPx / 2f).roundToInt(),
                                y = marker.yPx - markerAnchorHeightPx.roundToInt()
                            )
                        }
                    )
                }
                // The status text appears only while there are no markers, so it never overlaps
                // live badges.
                if (arState.markers.isEmpty()) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        drawStatus(arState.status)
                    }
                }
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity. It returns null
 * when the chain ends without one, for example with an application context.
 */
private fun findActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return current as? Activity
}

/**
 * Centres the text horizontally and puts its baseline at 82% of the height. On a 1080-wide canvas,
 * text 400 px wide starts at x=340. A new Paint is created on every draw.
 */
private fun DrawScope.drawStatus(text: String) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.argb(220, 238, 250, 248)
        textSize = 36f
    }
    val bounds = Rect()
    paint.getTextBounds(text, 0, text.length, bounds)
    drawContext.canvas.nativeCanvas.drawText(
        text,
        (size.width - bounds.width()) / 2f,
        size.height * 0.82f,
        paint
    )
}

@Composable
fun FieldObjectBadge(
    fieldObject: FieldObject,
    tint: Color,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // A blank title falls back to "Object". For the subtitle, a blank summary falls back to the
    // type, and a blank type falls back to "World object".
    val title = fieldObject.title.ifBlank { "Object" }
    val subtitle = fieldObject.summary.ifBlank { fieldObject.type.ifBlank { "World object" } }

    // This fixed width is what ArFieldLayer halves to centre the badge, so change both together.
    Column(
        modifier = modifier.width(156.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(6.dp))
                .background(Color(0xEE151D1F), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = if (compact) 5.dp else 7.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = PrimaryText,
                fontSize = if (compact) 12.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = subtitle,
                color = SecondaryText,
                fontSize = if (compact) 9.sp else 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // An 8.dp stem and an 8.dp dot below the card form the pin. ArFieldLayer's 58.dp anchor
        // height assumes their size plus the card height.
        Box(
            modifier = Modifier
                .width(1.dp)
                .height(8.dp)
                .background(tint.copy(alpha = 0.85f))
        )
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(tint, CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.65f), CircleShape)
        )
    }
}
