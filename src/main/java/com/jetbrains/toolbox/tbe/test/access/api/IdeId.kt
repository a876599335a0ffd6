package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * A tool's application type, as test commands name it.
 */
@JvmInline
@Serializable
value class IdeId(val value: String)
