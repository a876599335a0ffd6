/*
 * Collects Visual Studio 2017+ installs through a native Win32 routine that calls back once per
 * instance. Each reported value is converted: the id to a string, the display name to a trimmed
 * string, the version to a build number and the install path to a path.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class VisualStudio2017PlusEnumeratorImpl : VisualStudio2017PlusEnumerator {

    override fun enumerateInstances(): Set<VisualStudio2017PlusInstance> {
        return mutableSetOf<VisualStudio2017PlusInstance>().apply {
            // Any failure in the native call, including one thrown inside the callback, is logged
            // and swallowed. The result then holds whatever instances were added before the
            // failure, possibly none.
            try {
                NativeInteropWin32.INSTANCE.enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, installPath ->
                    add(
                        VisualStudio2017PlusInstance(
                            instanceId = instanceId.toString(),
                            displayName = displayName.toString().trim(),
                            version = BuildNumber(version.toString()),
                            installPath = installPath.toString().toPath()
                        )
                    )
                }
            } catch (t: Throwable) {
                Logger.warn(t, "Unable to enumerate Visual Studio 2017 instances")
            }
        }.toSet()
    }

}
