/*
 * Describes an update patch between two build numbers, with download URL, size, checksums,
 * optional auth, command and asserts, buildable from a feed Patch.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.Patch
import com.jetbrains.toolbox.feed.PatchAsserts
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.feed.RemoteChecksum
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; type then falls back to
 * PatchFormat.Unknown.
 */
@Serializable
data class ToolPatch(
    val buildNumberFrom: BuildNumber,
    val buildNumberTo: BuildNumber,
    val type: PatchFormat = PatchFormat.Unknown,
    val downloadUrl: String,
    val downloadSize: Long,
    val checksums: List<RemoteChecksum>,
    val auth: Authenticator? = null,
    val command: List<String> = emptyList(),
    val asserts: PatchAsserts? = null
){
    /**
     * Passes the Patch's nine properties positionally, so their order must match the primary
     * constructor.
     */
    constructor(patch: Patch) : this(patch.buildNumberFrom, patch.buildNumberTo, patch.type, patch.downloadUrl, patch.downloadSize, patch.checksums, patch.auth, patch.command, patch.asserts)

    object Factory
}
