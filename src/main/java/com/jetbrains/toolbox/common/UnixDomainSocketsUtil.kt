package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.common.platform.OS
import kotlin.io.path.absolutePathString
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

object UnixDomainSocketsUtil {

    /**
     * The cache directory is preferred. The temp directory is used only when the cache path is too
     * long or not convertible. Throws if neither fits.
     */
    fun getSocketPath(paths: WellKnownPaths, fileName: String): Path {
        val inCache = paths.toolboxCacheLocation / fileName
        if (isValidPath(inCache)) return inCache

        val tmpPath = System.getProperty("java.io.tmpdir").toPath()
        val inTemp = tmpPath / fileName

        if (isValidPath(inTemp)) return inTemp

        error("Both ${paths.toolboxCacheLocation} and $tmpPath are not suitable to create a valid unix domain socket with the fileName $fileName")
    }

    /**
     * Checks that the unix domain socket file path fits into the platform's socket path length limit
     */
    fun isValidPath(socketFile: Path, warnLogger: (Throwable, String) -> Unit = { error, message -> Logger.warn(error, message) }): Boolean {
        // A path that cannot be converted counts as invalid, so the caller falls back instead of
        // failing.
        val nioPath = try {
            socketFile.toNioPath()
        } catch (e: Throwable) {
            warnLogger(e, "Failed to convert okio path $socketFile to a valid nio path")
            return false
        }

        // path bytes plus the terminating zero
        val length = nioPath.absolutePathString().toByteArray().size + 1
        // Bounds match sun_path: 108 bytes on Linux and Windows, 104 on macOS. For example, a
        // 104-byte path gives 105, which is accepted on Linux but rejected on macOS.
        return when (OS.type) {
            OS.Type.Windows -> length <= 108
            OS.Type.Linux -> length <= 108
            OS.Type.Mac -> length <= 104
        }
    }
}
