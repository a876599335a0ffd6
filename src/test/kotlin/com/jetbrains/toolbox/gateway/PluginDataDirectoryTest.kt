/*
 * Asks `PluginDataDirectoryProviderImpl` for the folders of five plugin ids that clash once case
 * and punctuation are ignored, and checks where those folders lie.
 */
package com.jetbrains.toolbox.gateway

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

/** Each plugin keeps its data in a folder of its own under the plugins' data folder. */
class PluginDataDirectoryTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `plugins whose ids differ only in case or punctuation get folders of their own, and a lowercase id keeps its folder`() {
        val root = dir.toOkioPath()
        val provider = PluginDataDirectoryProviderImpl(FileSystem.SYSTEM, root)
        val ids = listOf("my.plugin", "My.Plugin", "my-plugin", "myplugin", "A-B")
        val folders = ids.map { provider.forPlugin(PluginId(it)) }
        // The all-lowercase dotted id maps to a folder with its own name, unchanged.
        assertEquals(root / "my.plugin", folders.first())
        // All five folders sit directly under `root` and are pairwise distinct: the set keeps five
        // entries, one per id.
        assertEquals(ids.size, folders.filter { it.parent == root }.toSet().size)
    }
}
