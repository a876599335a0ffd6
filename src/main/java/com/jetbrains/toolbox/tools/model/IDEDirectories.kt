package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A null field is one that is not customized; override fills it from defaults.
 */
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
   * When defaults are given, each unset field falls back to the matching default directory.
   */
  fun override(defaultConfigDirectories: DefaultConfigDirectories?): DefaultConfigDirectories? {
    return if (defaultConfigDirectories != null) {
      val system = system ?: defaultConfigDirectories.system
      val config = config ?: defaultConfigDirectories.config
      val plugins = plugins ?: defaultConfigDirectories.plugins
      val logs = logs ?: defaultConfigDirectories.logs

      DefaultConfigDirectories(system = system, config = config, logs = logs, plugins = plugins)
    } else {
      // Without defaults the result is all or nothing: any unset field gives null, never a partial
      // set.
      val system = system ?: return null
      val config = config ?: return null
      val plugins = plugins ?: return null
      val logs = logs ?: return null

      DefaultConfigDirectories(system = system, config = config, logs = logs, plugins = plugins)
    }
  }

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
