package com.jetbrains.toolbox.common.platform

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.platform.Platform
import java.nio.charset.Charset
import java.nio.file.Path
import kotlin.io.path.Path

/**
 * The operating system this process runs on, read once from the JVM's system properties.
 */
object OS {
    enum class Type { Windows, Mac, Linux }

    private val osName: String = System.getProperty("os.name") ?: ""

    val type: Type = when {
        osName.startsWith("Windows", ignoreCase = true) -> Type.Windows
        osName.startsWith("Mac", ignoreCase = true) || osName.startsWith("Darwin", ignoreCase = true) -> Type.Mac
        else -> Type.Linux
    }

    val isWindows: Boolean get() = type == Type.Windows
    val isMac: Boolean get() = type == Type.Mac
    val isLinux: Boolean get() = type == Type.Linux
    val isUnix: Boolean get() = type != Type.Windows
    val isMacArm: Boolean get() = isMac && cpuArch == CpuArch.ARM64

    /** The id of this process. */
    val PID: Long = ProcessHandle.current().pid()

    /** "Linux", "macOS" or "Windows", as the issue tracker names them. */
    val kernelName: String
        get() = when (type) {
            Type.Windows -> "Windows"
            Type.Mac -> "macOS"
            Type.Linux -> "Linux"
        }

    /** The kernel version as the JVM reports it, e.g. "6.1.0-13-amd64" or "14.1". */
    val fullKernelVersion: String = System.getProperty("os.version") ?: ""

    val kernelVersion: BuildNumber = BuildNumber(fullKernelVersion)

    val nameAndVersion: String get() = "$osName $fullKernelVersion"

    val cpuArch: CpuArch get() = Platform.cpuArch

    /** The charset of the platform's file names and console output. */
    val systemCharset: Charset by lazy {
        System.getProperty("sun.jnu.encoding")
            ?.let { runCatching { Charset.forName(it) }.getOrNull() }
            ?: Charset.defaultCharset()
    }

    /** The GNU C library version on Linux, empty where there is none. */
    val glibcVersion: String by lazy {
        if (!isLinux) ""
        else runCatching {
            com.sun.jna.Function.getFunction("c", "gnu_get_libc_version").invokeString(emptyArray(), false)
        }.getOrNull() ?: ""
    }

    /** The desktop environment named by XDG_CURRENT_DESKTOP, empty where unset. */
    val xdgCurrentDesktop: String get() = System.getenv("XDG_CURRENT_DESKTOP") ?: ""

    /** The executable that started this process, if the platform tells it. */
    val applicationExecutable: Path?
        get() = ProcessHandle.current().info().command().map { Path(it) }.orElse(null)
}
