package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.PathWithVariables
import okio.Path
import okio.Path.Companion.toPath

// Directory names relative to a common data directory that holds the IDE's config and system directories.
private const val IDEA_CONFIG_PATH = "config"
private const val IDEA_SYSTEM_PATH = "system"
/**
 * Logs sit under the system directory and plugins under config, so both move with them.
 */
private const val IDEA_LOG_PATH = "$IDEA_SYSTEM_PATH/log"
private const val IDEA_PLUGINS_PATH = "$IDEA_CONFIG_PATH/plugins"

/**
 * Returns the shared parent only when config is an absolute "<data>/config" and system is exactly
 * "<data>/system". For example, "/d/config" and "/d/system" give "/d". Any other layout gives "".
 */
fun IDEDirectories.getDataLocation(): String {
  val config = config ?: return ""
  val configDirectory = config.value.toPath(false)
  if (!configDirectory.isAbsolute) {
    return ""
  }
  if (configDirectory.name != IDEA_CONFIG_PATH) {
    return ""
  }
  val possibleDataDirectory = configDirectory.parent ?: return ""
  val possibleSystemDirectory = possibleDataDirectory.resolve(IDEA_SYSTEM_PATH)
  return system?.let { it.value.toPath(true) }
      ?.takeIf(Path::isAbsolute)
      ?.takeIf { it == possibleSystemDirectory }
      ?.let { possibleDataDirectory.toString() }
      .orEmpty()
}

/**
 * For "/d" this gives /d/system, /d/config, /d/system/log and /d/config/plugins.
 */
fun String.toIDEDirectories(): IDEDirectories {
  return if (this.isNotBlank()) {
    IDEDirectories(
        system = PathWithVariables(this.toPath().resolve(IDEA_SYSTEM_PATH).toString()),
        config = PathWithVariables(this.toPath().resolve(IDEA_CONFIG_PATH).toString()),
        logs = PathWithVariables(this.toPath().resolve(IDEA_LOG_PATH).toString()),
        plugins = PathWithVariables(this.toPath().resolve(IDEA_PLUGINS_PATH).toString()),
    )
  } else {
    // A blank string means no data location, giving an uncustomized instance.
    IDEDirectories(null, null, null, null)
  }
}

/**
 * @see String.toIDEDirectories
 */
fun Path.toIDEDirectories(): IDEDirectories {
  return IDEDirectories(
      system = PathWithVariables(this.resolve(IDEA_SYSTEM_PATH).toString()),
      config = PathWithVariables(this.resolve(IDEA_CONFIG_PATH).toString()),
      logs = PathWithVariables(this.resolve(IDEA_LOG_PATH).toString()),
      plugins = PathWithVariables(this.resolve(IDEA_PLUGINS_PATH).toString()),
  )
}
