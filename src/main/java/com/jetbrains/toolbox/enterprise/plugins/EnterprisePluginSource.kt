package com.jetbrains.toolbox.enterprise.plugins

import kotlinx.serialization.Serializable

/**
 * Where an organisation's plugin comes from, as the server names it.
 */
@JvmInline
@Serializable
value class EnterprisePluginSource(val value: String)
