package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager
import okio.Path

class ExeIconProviderImpl(private val imageManager: ImageManager) : ExeIconProvider {
    /**
     * Delegates to exeIcon with the injected ImageManager.
     */
    override suspend fun getExeIcon(executable: Path): ImageId? = imageManager.exeIcon(executable)
}
