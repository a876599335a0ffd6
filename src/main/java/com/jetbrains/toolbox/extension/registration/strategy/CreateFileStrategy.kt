/*
 * Registers by building a manifest with the given creator and writing it to the manifest path as
 * indented JSON, and deregisters by deleting that file. All file access goes through the injected
 * okio FileSystem.
 */
package com.jetbrains.toolbox.extension.registration.strategy

import com.jetbrains.toolbox.extension.manifest.creator.ManifestCreator
import com.jetbrains.toolbox.extension.manifest.model.Manifest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class CreateFileStrategy<T : Manifest>(private val manifestCreator: ManifestCreator<T>, private val fileSystem: FileSystem) :
    RegistrationStrategy {

    /**
     * With encodeDefaults, properties that still hold their default values are written too, and
     * prettyPrint indents the output.
     */
    private val json = Json {
        encodeDefaults = true
        prettyPrint = true
    }

    override fun onRegister(manifestFile: Path) {
        Logger.debug("Writing manifest to '$manifestFile'")
        val manifest = manifestCreator.createManifest()

        // Missing parent directories are created first so the file can be opened. A path without a
        // parent skips this step.
        manifestFile.parent?.let { fileSystem.createDirectories(it) }
        // The use block closes the buffered sink after encoding, even if encoding throws, which
        // flushes the buffered bytes to the file.
        fileSystem.sink(manifestFile).buffer().use { bufferedSink ->
            json.encodeToBufferedSink(manifestCreator.serializer, manifest, bufferedSink)
        }
    }

    override fun onDeregister(manifestFile: Path) {
        Logger.debug("Removing manifest file '$manifestFile'")
        fileSystem.delete(manifestFile)
    }
}
