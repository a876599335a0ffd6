/*
 * Builds a fixed list of candidate executable names per tool type, putting an ARM64-specific name
 * first only when the CPU is ARM64. The lists are built once at construction and returned
 * unchanged by getExecutableNames.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.platform.CpuArch
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool.Type

internal class DotNetToolExecutableNameResolverImpl(
    private val cpuArch: CpuArch,
) : DotNetToolExecutableNameResolver {

    /**
     * On ARM64 this is [dotPeek64a.exe, dotPeek64.exe]; elsewhere listOfNotNull drops the null and
     * leaves only dotPeek64.exe.
     */
    private val dotPeekNames = listOfNotNull(
        arm64Only("dotPeek64a.exe"),
        "dotPeek64.exe",
    )

    private val dotMemoryNames = listOfNotNull(
        arm64Only("dotMemory.UI.64a.exe"),
        "dotMemory.UI.64.exe",
        "dotMemory64.exe",
    )

    private val dotTraceNames = listOfNotNull(
        arm64Only("dotTrace64a.exe"),
        "dotTrace64.exe",
    )

    private val dotCoverNames = listOfNotNull(
        arm64Only("dotCover.UI.64a.exe"),
        "dotCover.UI.64.exe",
        "dotCover.Shell.exe",
    )

    /** Returns [name] only on ARM64, null otherwise. */
    private fun arm64Only(name: String): String? = name.takeIf { cpuArch == CpuArch.ARM64 }

    /**
     * The when is exhaustive over Type, so a new type needs a branch here.
     */
    override fun getExecutableNames(type: Type): Iterable<String> {
        return when (type) {
            Type.DotPeek -> dotPeekNames
            Type.DotMemory -> dotMemoryNames
            Type.DotTrace -> dotTraceNames
            Type.DotCover -> dotCoverNames
        }
    }
}
