package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * The config a VS Code-like editor's companion extension reads: how to reach this app, and the
 * organisation's machine config when there is one.
 */
@Serializable
data class VSCodeConfig(val tba: VSCodeTbaConfig, val tbeConfigPath: String?)

/** This app's id for the editor and the path of its executable. */
@Serializable
data class VSCodeTbaConfig(val id: String, val executablePath: String)
