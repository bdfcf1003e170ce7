package com.calrivio.android.ui

import android.opengl.GLES20
import com.google.ar.core.Frame

/**
 * Stand-in for the renderer of the camera image (a renderer is not rebuilt here): it makes the
 * camera texture name that the session is handed, and draws nothing.
 */
internal class ArBackgroundRenderer {
    private var textureName = 0

    fun createOnGlThread() {
        val names = IntArray(1)
        GLES20.glGenTextures(1, names, 0)
        textureName = names[0]
    }

    fun textureId(): Int = textureName

    fun draw(frame: Frame) = Unit
}
