@file:JvmName("SshAutocompletionProviderKt")

package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService

/**
 * One provider per imported config set, all sharing one IdePathsService. Returns an empty list
 * when nothing was imported.
 */
fun ImportedSshConfigProvider.toAutocompletionProviders(
  idePathsService: IdePathsService
): List<SshAutocompletionProvider> =
  importedSshConfigs.map { ImportedSshAutocompletionProvider(it, idePathsService) }
