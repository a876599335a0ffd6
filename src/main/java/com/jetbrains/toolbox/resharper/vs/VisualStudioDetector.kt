/*
 * Common contract for finding installed Visual Studio instances, implemented by each detection
 * strategy.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudioInstance

interface VisualStudioDetector {
    fun detectVisualStudioInstances(): Set<VisualStudioInstance>
}
