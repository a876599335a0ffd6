/*
 * Groups imported configurations under the application type and name of the tool they came from.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.feed.ApplicationType

data class IntellijImportedConfigurations(
  val toolType: ApplicationType,
  val toolName: String,
  val configurations: List<IntellijImportedConfiguration>){

}
