/*
 * Merges the results of every wrapped detector into one set, so several detection strategies act
 * as a single detector.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudioInstance

class CompositeVisualStudioDetector(private val detectors: List<VisualStudioDetector>) : VisualStudioDetector {
    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> =
        detectors.asSequence().flatMap { it.detectVisualStudioInstances() }.toSet()
}
