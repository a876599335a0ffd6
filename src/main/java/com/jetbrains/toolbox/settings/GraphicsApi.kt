/*
 * Lists graphics backends, each carrying a skikoName string that is empty for Default, while
 * AVAILABLE filters them to those offered on the current OS.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.platform.OS
import kotlinx.serialization.Serializable

@Serializable
enum class GraphicsApi(
    val skikoName: String,
) {
    Default(""),
    Software("SOFTWARE"),
    OpenGL("OPENGL"),
    Direct3D("DIRECT3D"),
    Metal("METAL");

    companion object {
        /**
         * On macOS, for example, this yields Default, Metal and Software.
         */
        val AVAILABLE = listOfNotNull(
            Default,
            Direct3D.takeIf {
                OS.isWindows
            },
            Metal.takeIf {
                OS.isMac
            },
            OpenGL.takeIf {
                OS.isWindows || OS.isLinux
            },
            Software
        )
    }
}
