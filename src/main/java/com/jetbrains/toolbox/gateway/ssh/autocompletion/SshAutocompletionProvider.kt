/*
 * Defines named sources of SSH autocompletions and adapts each imported config set into a
 * non-deletable provider.
 */
@file:JvmName("SshAutocompletionProviderKt")

package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService

interface SshAutocompletionProvider {
  val name: LocalizableString
  val autocompletions: Map<String, AutocompletionData>

  fun canDelete(): Boolean
  fun delete(key: String)
}

/**
 * Yields one provider per imported config set, in the same order, all sharing the given
 * IdePathsService.
 */
fun ImportedSshConfigProvider.toAutocompletionProviders(
  idePathsService: IdePathsService
): List<SshAutocompletionProvider> =
  importedSshConfigs.map { ImportedSshAutocompletionProvider(it, idePathsService) }
