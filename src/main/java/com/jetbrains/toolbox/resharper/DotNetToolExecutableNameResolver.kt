/*
 * Supplies candidate executable file names for each .NET tool type.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool.Type

internal interface DotNetToolExecutableNameResolver {

    fun getExecutableNames(type: Type): Iterable<String>
}
