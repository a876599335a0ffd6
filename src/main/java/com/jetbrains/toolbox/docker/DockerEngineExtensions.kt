@file:JvmName("DockerEngineKt")

package com.jetbrains.toolbox.docker

// Reads the single regular file that the container's tar stream holds for the given path
suspend fun DockerEngine.getFileContentFromContainer(containerId: String, path: String): String =
    copyFromContainer(containerId, path).use {
        val entry = checkNotNull(it.nextTarEntry) { "Expected tar entry is absent" }
        check(entry.isFile) { "The tar entry $entry is expected to correspond to a regular file" }
        // Reads only the current entry's bytes, so only the first file's text is returned.
        it.bufferedReader().readText()
    }
