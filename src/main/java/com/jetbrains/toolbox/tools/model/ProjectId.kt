package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Identifies a project: its normalized path, or an environment-qualified id for remote projects.
 * Serialized as the bare string.
 */
@JvmInline
@Serializable
value class ProjectId(val value: String)
