/*
 * Pairs each manifest builder with the serialization strategy that encodes what it builds.
 */
package com.jetbrains.toolbox.extension.manifest.creator

import com.jetbrains.toolbox.extension.manifest.model.Manifest
import kotlinx.serialization.SerializationStrategy

interface ManifestCreator<T: Manifest> {
    val serializer: SerializationStrategy<T>
    fun createManifest(): T
}
