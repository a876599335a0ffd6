/*
 * Supplies the raw Visual Studio 2017+ install records that the detector then validates on disk.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance

interface VisualStudio2017PlusEnumerator {
    fun enumerateInstances(): Set<VisualStudio2017PlusInstance>
}
