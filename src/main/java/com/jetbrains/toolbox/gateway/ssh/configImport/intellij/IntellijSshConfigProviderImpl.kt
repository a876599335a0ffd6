/*
 * Converts the manager's per-IDE configurations into the import model on every call, reading them
 * afresh each time.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs

/**
 * Offers the installed IDEs' SSH configurations as hosts to import, one group per IDE, each host with
 * the projects last opened on it.
 */
class IntellijSshConfigProviderImpl(private val manager: IntellijSshConfigManager) : ImportedSshConfigProvider {
    override fun getImportedSshConfigs(): List<ImportedSshConfigs> =
        manager.getConfigurations().map { ide ->
            ImportedSshConfigs(ide.toolType.value, ide.toolName, ide.configurations.map { (config, recents) ->
                ImportedSshConfig(
                    config.id,
                    config.customName ?: "${config.username}@${config.host}:${config.port}",
                    ImportedSshConnectionInfo(config.host, config.port, config.username, listOfNotNull(config.keyPath)),
                    recents.projects.map { project ->
                        ImportedProjectStubImpl(
                            project.projectPath.substringAfterLast('/'),
                            project.projectPath,
                            project.productCode,
                            project.latestUsedIde.buildNumber,
                            project.projectPath,
                            project.latestUsedIde.pathToIde,
                        )
                    },
                )
            })
        }
}
