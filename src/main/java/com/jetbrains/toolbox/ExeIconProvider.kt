/*
 * Suspending lookup of an executable's icon as an image id, or null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.ImageId
import okio.Path

interface ExeIconProvider {
    suspend fun getExeIcon(executable: Path): ImageId?
}
