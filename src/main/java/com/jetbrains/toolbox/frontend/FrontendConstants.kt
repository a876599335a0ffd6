package com.jetbrains.toolbox.frontend

import com.jetbrains.toolbox.common.platform.OS
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import java.nio.file.Path

object FrontendConstants {

    private val socketName = "jb.tbx.frontend.sock"

    private fun baseDirectory(): String {
        // Use system temp directory
        return System.getProperty("java.io.tmpdir")
    }

    private fun userName(): String {
        // Falls back to $USER when the property is missing, blank or reported as "?"
        val userNameProperty = System.getProperty("user.name")
        return when {
            !userNameProperty.isNullOrBlank() && userNameProperty != "?" -> userNameProperty
            else -> System.getenv("USER") ?: "user"
        }
    }

    // On Linux the socket is placed in `$XDG_RUNTIME_DIR`. If that environment variable is not set, is blank, or
    // points to a location that does not exist, the socket is named `toolbox-frontend-{user}.sock` in the temp
    // directory instead.
    private fun linuxXdgRuntimeDir(): String? {
        val xdgRuntimeDir = System.getenv("XDG_RUNTIME_DIR")
        if (!xdgRuntimeDir.isNullOrBlank() && Files.exists(Path.of(xdgRuntimeDir))) {
            return xdgRuntimeDir
        } else {
            return null
        }
    }

    private fun socketPathLinux(): Path {
        val xdgDir = linuxXdgRuntimeDir()

        return if (xdgDir != null) {
            Path.of(xdgDir, socketName)
        } else {
            val userName = userName()
            val baseDir = baseDirectory()
            // The user name keeps users who share the temp directory from colliding on one socket
            // file.
            Path.of(baseDir, "toolbox-frontend-${userName}.sock")
        }
    }

    private fun socketPathGeneric(): Path {
        return Path.of(baseDirectory(), socketName)
    }

    /**
     * Recomputed on each access, so changes to XDG_RUNTIME_DIR or the directory's existence can
     * yield a different path between calls.
     */
    val socketPath: Path
        get() {
            // Only Linux gets the per-user fallback; other systems always use the fixed name
            // directly in the temp directory.
            return when (OS.type) {
                OS.Type.Linux -> socketPathLinux()
                else -> socketPathGeneric()
            }
        }

    val socketAddress: UnixDomainSocketAddress
        get() = UnixDomainSocketAddress.of(socketPath)
}
