package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path

class ExeIconProviderImpl(private val imageManager: ImageManager) : ExeIconProvider {
    /**
     * Delegates to exeIcon with the injected ImageManager.
     */
    override suspend fun getExeIcon(executable: Path): ImageId? = imageManager.exeIcon(executable)
}

/**
 * Caches the icon extracted from [executable] and returns its id, or null if it could not be cached.
 */
internal suspend fun ImageManager.exeIcon(executable: Path): ImageId? {
    // The id is built from the path, so each executable gets its own cache entry.
    val id = ImageId("exe:${executable}")

    val cacheResult = this.cacheImage(id) {
        // Extraction runs on the IO dispatcher so the calling thread is not held by it.
        withContext(Dispatchers.IO) {
            Win32Integration.extractIcon(executable.toFile())
        }
    }

    return if (cacheResult) id else null
}
