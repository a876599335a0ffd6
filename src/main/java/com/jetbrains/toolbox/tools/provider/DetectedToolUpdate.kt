/*
 * A sealed set of detected-tool events: markers for when a scan starts and finishes, a batch of
 * changed instances that may contain nulls, and a removal event.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import okio.Path

sealed interface DetectedToolUpdate {

    data object ScanStarted : DetectedToolUpdate
    data object ScanFinished : DetectedToolUpdate

    class Changed(val tools: List<DetectedToolInstance?>) : DetectedToolUpdate

    class Removed : DetectedToolUpdate {
        var paths: List<Path>? = null
            private set
    }
}
