/*
 * Reads the IDE early-access registry as alternating key and value lines into a map, lets the
 * caller edit that map, then rewrites the whole file through a temporary file and an atomic move.
 */
package com.jetbrains.toolbox.intellij

import okio.FileSystem
import okio.Path
import okio.buffer

fun updateIntelliJEarlyAccessRegistry(fileSystem: FileSystem, configDirectory: Path, update: (MutableMap<String, String>) -> Unit) {
    val earlyAccessRegistry = configDirectory / "early-access-registry.txt"
    val registryValues = mutableMapOf<String, String>()
    if (fileSystem.exists(earlyAccessRegistry)) {
        // The registry stores alternating key and value lines
        fileSystem.source(earlyAccessRegistry).buffer().use { source ->
            while (!source.exhausted()) {
                val key = source.readUtf8Line()
                val value = source.readUtf8Line()
                if (key != null) {
                    // With an odd line count, the last key has no value line, so it is stored with
                    // an empty value.
                    registryValues[key] = value ?: ""
                }
            }
        }
    }
    update(registryValues)
    val tempFile = configDirectory / "early-access-registry_tmp.txt"
    fileSystem.sink(tempFile).buffer().use { sink ->
        registryValues.entries.forEach { (key, value) ->
            sink.writeUtf8(key + "\n")
            sink.writeUtf8(value + "\n")
        }
    }
    fileSystem.atomicMove(tempFile, earlyAccessRegistry)
}
