package com.jetbrains.toolbox.fileAssociationsWindows

import okio.Path

/**
 * Registers the app under [progId] unless it is fully registered already, and, when
 * [createFileAssociations] is on, adds it to the handlers of each extension; when it is off, takes
 * it out of them. The shell is told once, and [onAssociationsChanged] called, if anything changed.
 */
internal fun ensureAppAndAssociationsRegistered(
  associations: WindowsAssociations,
  createFileAssociations: Boolean,
  progId: String,
  command: Path?,
  installationDirectory: Path,
  hasFileAssociations: Boolean,
  extensionsWithoutDot: Set<String>?,
  nonStandardArgs: List<String>?,
  identifierForRegistry: String,
  onAssociationsChanged: () -> Unit,
  shouldAddBackupPortableApp: () -> Boolean,
) {
  // A tool without file associations, or without a launch command to open files with, is skipped.
  if (!hasFileAssociations || command == null) return
  var changed = false
  val registration = associations.checkOpenableApp(progId, command, nonStandardArgs, identifierForRegistry)
  if (registration != OpenableAppRegistration.FULL) {
    associations.registerOpenableApp(progId, command, nonStandardArgs, identifierForRegistry)
    changed = true
  }
  for (extension in extensionsWithoutDot.orEmpty()) {
    val registered = associations.checkExtensionHandler(progId, extension)
    if (createFileAssociations && !registered) {
      associations.addAppToExtensionHandlers(progId, extension)
      changed = true
    } else if (!createFileAssociations && registered) {
      associations.removeAppFromExtensionHandlers(progId, extension)
      changed = true
    }
  }
  if (changed) {
    associations.notifyShellAboutChangedAssociations()
    onAssociationsChanged()
  }
}

/**
 * Takes the app under [progId] out of every extension's handlers and removes its registration.
 */
internal fun deregisterAppAndAssociations(
  associations: WindowsAssociations,
  progId: String,
  installationDirectory: Path,
  extensionsWithoutDot: Set<String>,
  onAssociationsChanged: () -> Unit,
) {
  for (extension in extensionsWithoutDot) {
    associations.removeAppFromExtensionHandlers(progId, extension)
  }
  associations.deregisterOpenableApp(progId)
  associations.notifyShellAboutChangedAssociations()
  onAssociationsChanged()
}
