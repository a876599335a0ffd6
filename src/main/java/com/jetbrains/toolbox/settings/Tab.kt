package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/**
 * The main window's tabs; the selected one is kept in [Storage].
 */
@Serializable
enum class Tab { Tools, Projects, Services }
