/*
 * Serializable holder for a set of channel backup entries; it defaults to an empty set when the
 * field is absent.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelBackupOptions(val entries: Set<ChannelBackupEntry> = emptySet())
