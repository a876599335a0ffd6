/*
 * Keeps a .desktop file in step with the entries the caller wants. It parses any existing file and
 * decides whether a rewrite is needed. If so, it writes a fresh [Desktop Entry] section and sets
 * permissions. It then lets the injected callback refresh the MIME database for the file's
 * directory when MimeType changed. The entries read before writing are returned.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import okio.FileSystem
import okio.Path
import okio.buffer

class DotDesktopAccessorImpl(private val fileSystem: FileSystem, private val updateMimeTypesDb: (dotDesktopFileLocation: Path) -> Unit) : DotDesktopAccessor {

    override fun ensureDotDesktopFile(
        dotDesktopFilePath: Path,
        updatedDotDesktopEntries: Map<String, String>,
        customizableEntries: Map<String, String>
    ): Map<String, String> {
        // A missing file forces a write; later checks also set this for a changed value or a
        // wanted key absent from the file.
        var needRewrite = !fileSystem.exists(dotDesktopFilePath)
        val alreadyCustomizedEntries = mutableMapOf<String, String>()
        val updatedDotDesktopEntries = updatedDotDesktopEntries.toMutableMap()
        val customizableEntries = customizableEntries.toMutableMap()

        val existingDotDesktopEntries = if (fileSystem.exists(dotDesktopFilePath)) {
            fileSystem.parseDotDesktopFile(dotDesktopFilePath).apply {
                forEach { (existingKey, existingValue) ->
                    updatedDotDesktopEntries[existingKey]?.let {
                        val needToWriteUpdate = existingValue != it
                        needRewrite = needRewrite || needToWriteUpdate
                    } ?: run {
                        customizableEntries.remove(existingKey)
                        alreadyCustomizedEntries[existingKey] = existingValue
                    }
                }
                // Example: file {Name=A} with wanted {Name=A, Icon=x} has no changed value, but
                // the missing Icon key still forces a write.
                if (!needRewrite) {
                    updatedDotDesktopEntries.keys.forEach {
                        if (!this.keys.contains(it)) {
                            needRewrite = true
                        }
                    }
                }
            }
        } else emptyMap()

        // The maps are joined in order: wanted entries, then retained file entries, then remaining
        // customizable defaults; a later map wins on a shared key.
        val updatedDotDesktopEntriesSorted = updatedDotDesktopEntries + alreadyCustomizedEntries + customizableEntries
        // Any customizable default that is still left, meaning it was not already in the file,
        // forces a write.
        if (needRewrite || customizableEntries.isNotEmpty()) {
            val dotDesktopFileContents = buildString {
                appendLine("[Desktop Entry]")
                updatedDotDesktopEntriesSorted.forEach {
                    appendLine("${it.key}=${it.value}")
                }
            }
            fileSystem.createDirectories(dotDesktopFilePath.parent!!)
            fileSystem.sink(dotDesktopFilePath).buffer().use { bufferedSink ->
                // write the contents to the .desktop file
                bufferedSink.writeUtf8(dotDesktopFileContents)
            }
            fileSystem.setReadable(dotDesktopFilePath, true, false)
            fileSystem.setWritable(dotDesktopFilePath, true, true)
            fileSystem.setExecutable(dotDesktopFilePath, true, true)

            // if the MIME types have been updated and they differ than what we previously had, update the file associations DB
            if (updatedDotDesktopEntries["MimeType"] != null && existingDotDesktopEntries["MimeType"] != updatedDotDesktopEntries["MimeType"]
                || customizableEntries["MimeType"] != null) {
                // The callback gets the parent directory, not the file.
                updateMimeTypesDb(dotDesktopFilePath.parent!!)
            }

        }
        // Returns the entries parsed before any write, or an empty map if the file did not exist.
        return existingDotDesktopEntries
    }
}
