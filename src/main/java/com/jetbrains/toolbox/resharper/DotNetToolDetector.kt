package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool

/**
 * Detects JetBrains .NET tools installed side-by-side with ReSharper.
 */
internal interface DotNetToolDetector {

    /**
     * Detects all JetBrains .NET tools installed side-by-side with ReSharper.
     *
     * @return a set of discovered tools, or an empty set if none are found.
     */
    fun detectInstalledDotNetTools(): Set<InstalledDotNetTool>
}
