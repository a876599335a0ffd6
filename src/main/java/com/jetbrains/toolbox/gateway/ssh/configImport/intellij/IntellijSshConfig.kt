/*
 * Holds one imported IntelliJ SSH configuration; customName and keyPath may be null.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

data class IntellijSshConfig(
    val id: String,
    val customName: String?,
    val host: String,
    val port: Int,
    val username: String,
    val keyPath: String?,
)
