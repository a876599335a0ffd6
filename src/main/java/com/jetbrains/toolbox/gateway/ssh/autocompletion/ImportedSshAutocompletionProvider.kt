/*
 * Exposes each imported SSH config as an autocompletion entry keyed by its default presentable
 * name. The entry's callback, given a project UUID, registers the IDE paths of that config's
 * recent projects with IdePathsService.
 */
package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName
import com.jetbrains.toolbox.i18n.trl

class ImportedSshAutocompletionProvider(
  private val configs: ImportedSshConfigs,
  private val idePathsService: IdePathsService
) : SshAutocompletionProvider {
  override val name: LocalizableString = trl("From {{configs}}", "configs" to configs.source())

  override fun canDelete(): Boolean = false

  /**
   * Does nothing, which matches canDelete returning false.
   */
  override fun delete(key: String) {
  }

  /**
   * Rebuilt on every read; configs sharing a presentable name collapse, with associate keeping the
   * last one.
   */
  override val autocompletions: Map<String, AutocompletionData>
    get() = configs.configs()
      .associate {
        it.sshConnectionInfo()
          .defaultPresentableName() to AutocompletionData(
          it.sshConnectionInfo(),
          { uuid -> idePathsService.registerIdePaths(uuid, it.recentProjects().mapNotNull { it.idePath }) }
        )
      }
}
