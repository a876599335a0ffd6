/*
 * Chooses a unique shell launcher name for a tool. It starts from the resolver's base name and
 * adds a number when installed launchers already use that name.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.tools.model.AvailableTool
import org.tinylog.kotlin.Logger

internal class ShellLaunchersToolExtensionFactoryImpl(
  private val defaultNameResolver: ShellLauncherDefaultNameResolver,
  private val toolProvider: InstalledToolProvider,
) : ShellLaunchersToolExtensionFactory {

  override fun createFrom(availableTool: AvailableTool): ShellLauncherToolExtension? {
    // If the resolver gives no base name, the tool gets no launcher extension.
    val baseName = defaultNameResolver.resolveDefaultName(availableTool) ?: return null
    // Installed names lose any ".cmd" suffix, so "idea.cmd" counts as taken "idea". Only names
    // that start with the base name are kept.
    val existingNames = toolProvider.getInstalledTools()
      .asSequence()
      .map { it.launcherName.removeSuffix(".cmd") }
      .filter { it.startsWith(baseName) }
      .toSet()
    // Candidates: baseName, then baseName1, baseName2, ...
    val launcherName = sequence {
      yield(baseName)
      // Example: with base "idea" and both "idea" and "idea1" taken, the result is "idea2". The
      // infinite sequence stops at the first free name.
      yieldAll(generateSequence(1) { it + 1 }.map { baseName + it })
    }
      .first { it !in existingNames }
    Logger.info("Selected '$launcherName' as a shell launcher name for ${availableTool.applicationType}. Existing shell launchers with the same prefix: $existingNames")
    return ShellLauncherToolExtension(baseName = baseName, name = launcherName)
  }


}
