/*
 * Models optional overrides for an IDE's system, config, log and plugins directories, serialized
 * under the same property keys that asPropertyToPathMap emits. override fills unset fields from
 * defaults, while getDataLocation and toIDEDirectories convert between these directories and one
 * shared data directory. The two conversions round-trip: a parent "/d" becomes "/d/config" and
 * "/d/system", and getDataLocation maps those back to "/d".
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path
import okio.Path.Companion.toPath

@Serializable
data class IDEDirectories(
    @SerialName(value = "idea.system.path")
    val system: PathWithVariables? = null,
    @SerialName(value = "idea.config.path")
    val config: PathWithVariables? = null,
    @SerialName(value = "idea.log.path")
    val logs: PathWithVariables? = null,
    @SerialName(value = "idea.plugins.path")
    val plugins: PathWithVariables? = null,
) {

  fun isCustomized(): Boolean {
    return system != null || config != null || logs != null || plugins != null
  }

  /**
   * With defaults given, each unset field falls back to the default's value. Without defaults, a
   * result exists only if all four fields are set; any null field makes it return null.
   */
  fun override(defaultConfigDirectories: DefaultConfigDirectories?): DefaultConfigDirectories? {
    return if (defaultConfigDirectories != null) {
      val system = system ?: defaultConfigDirectories.system
      val config = config ?: defaultConfigDirectories.config
      val plugins = plugins ?: defaultConfigDirectories.plugins
      val logs = logs ?: defaultConfigDirectories.logs

      DefaultConfigDirectories(system = system, config = config, logs = logs, plugins = plugins)
    } else {
      val system = system ?: return null
      val config = config ?: return null
      val plugins = plugins ?: return null
      val logs = logs ?: return null

      DefaultConfigDirectories(system = system, config = config, logs = logs, plugins = plugins)
    }
  }

  /**
   * Only non-null fields become entries, so an uncustomized instance yields an empty map.
   */
  fun asPropertyToPathMap(): Map<String, PathWithVariables> = buildMap {
    if (system != null) {
      put("idea.system.path", system)
    }
    if (config != null) {
      put("idea.config.path", config)
    }
    if (logs != null) {
      put("idea.log.path", logs)
    }
    if (plugins != null) {
      put("idea.plugins.path", plugins)
    }
  }
}

// Directory names relative to a common data directory that holds the IDE's config and system directories.
private const val IDEA_CONFIG_PATH = "config"
private const val IDEA_SYSTEM_PATH = "system"
/**
 * Log and plugins nest inside system and config, so a data directory "/d" gives "/d/system/log"
 * and "/d/config/plugins".
 */
private const val IDEA_LOG_PATH = "$IDEA_SYSTEM_PATH/log"
private const val IDEA_PLUGINS_PATH = "$IDEA_CONFIG_PATH/plugins"

/**
 * Returns the shared parent only when config is absolute, ends in "config", and system is absolute
 * and equals that parent plus "system". For example, "/d/config" with "/d/system" gives "/d",
 * while "/d/system2" gives "". Every other case also returns "".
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

fun String.toIDEDirectories(): IDEDirectories {
  return if (this.isNotBlank()) {
    IDEDirectories(
        system = PathWithVariables(this.toPath().resolve(IDEA_SYSTEM_PATH).toString()),
        config = PathWithVariables(this.toPath().resolve(IDEA_CONFIG_PATH).toString()),
        logs = PathWithVariables(this.toPath().resolve(IDEA_LOG_PATH).toString()),
        plugins = PathWithVariables(this.toPath().resolve(IDEA_PLUGINS_PATH).toString()),
    )
  } else {
    // A blank input yields all-null directories, so isCustomized reports false.
    IDEDirectories(null, null, null, null)
  }
}

/**
 * @see String.toIDEDirectories
 */
fun Path.toIDEDirectories(): IDEDirectories {
  // Unlike the String overload, this has no blank check and always sets all four paths.
  return IDEDirectories(
      system = PathWithVariables(this.resolve(IDEA_SYSTEM_PATH).toString()),
      config = PathWithVariables(this.resolve(IDEA_CONFIG_PATH).toString()),
      logs = PathWithVariables(this.resolve(IDEA_LOG_PATH).toString()),
      plugins = PathWithVariables(this.resolve(IDEA_PLUGINS_PATH).toString()),
  )
}
