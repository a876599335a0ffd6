/*
 * Adapts the toolbox Logger interface onto tinylog's logging provider. Whether each level is
 * enabled is worked out once, at construction, so a disabled call returns before its message is
 * built or its supplier runs. Every public overload passes through the private log helper, which
 * forwards the level, the optional exception and the evaluated message to the provider. Because
 * the flags are fixed vals, a later change to tinylog's minimum level is not seen by an instance
 * that already exists.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import org.tinylog.Level
import org.tinylog.provider.ProviderRegistry

internal class LoggerImpl internal constructor() : Logger {
  /**
   * The provider is fetched once, and both the level flags and every log call go through this same
   * instance.
   */
  private val provider = ProviderRegistry.getLoggingProvider()
  /**
   * These flags are evaluated in declaration order after provider is set, which they depend on.
   */
  private val MINIMUM_LEVEL_COVERS_TRACE: Boolean = isCoveredByMinimumLevel(Level.TRACE)
  private val MINIMUM_LEVEL_COVERS_DEBUG: Boolean = isCoveredByMinimumLevel(Level.DEBUG)
  private val MINIMUM_LEVEL_COVERS_INFO: Boolean = isCoveredByMinimumLevel(Level.INFO)
  private val MINIMUM_LEVEL_COVERS_WARN: Boolean = isCoveredByMinimumLevel(Level.WARN)
  private val MINIMUM_LEVEL_COVERS_ERROR: Boolean = isCoveredByMinimumLevel(Level.ERROR)

  private fun isCoveredByMinimumLevel(level: Level): Boolean {
    // This relies on tinylog's Level enum running from TRACE up to ERROR and then OFF. For
    // example, a minimum of INFO makes TRACE and DEBUG false and INFO, WARN and ERROR true, while
    // OFF makes all five false. The null tag asks for the untagged minimum.
    return provider.getMinimumLevel(null).ordinal <= level.ordinal
  }

  /**
   * The lambda overloads defer building the message, so the supplier only runs when the level is
   * enabled.
   */
  override fun error(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_ERROR) {
      log(Level.ERROR, message, exception)
    }
  }

  /**
   * The String overloads receive an already built message and wrap it in a lambda so that one
   * helper serves both forms.
   */
  override fun error(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_ERROR) {
      log(Level.ERROR, { message }, exception)
    }
  }

  override fun error(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_ERROR) {
      log(Level.ERROR, message)
    }
  }

  override fun error(message: String) {
    if (MINIMUM_LEVEL_COVERS_ERROR) {
      log(Level.ERROR, { message })
    }
  }

  override fun warn(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_WARN) {
      log(Level.WARN, message, exception)
    }
  }

  override fun warn(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_WARN) {
      log(Level.WARN, { message }, exception)
    }
  }

  override fun warn(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_WARN) {
      log(Level.WARN, message)
    }
  }

  override fun warn(message: String) {
    if (MINIMUM_LEVEL_COVERS_WARN) {
      log(Level.WARN, { message })
    }
  }

  override fun info(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_INFO) {
      log(Level.INFO, message, exception)
    }
  }

  override fun info(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_INFO) {
      log(Level.INFO, { message }, exception)
    }
  }

  override fun info(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_INFO) {
      log(Level.INFO, message)
    }
  }

  override fun info(message: String) {
    if (MINIMUM_LEVEL_COVERS_INFO) {
      log(Level.INFO, { message })
    }
  }

  override fun debug(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_DEBUG) {
      log(Level.DEBUG, message, exception)
    }
  }

  override fun debug(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_DEBUG) {
      log(Level.DEBUG, { message }, exception)
    }
  }

  override fun debug(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_DEBUG) {
      log(Level.DEBUG, message)
    }
  }

  override fun debug(message: String) {
    if (MINIMUM_LEVEL_COVERS_DEBUG) {
      log(Level.DEBUG, { message })
    }
  }

  override fun trace(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_TRACE) {
      log(Level.TRACE, message, exception)
    }
  }

  override fun trace(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_TRACE) {
      log(Level.TRACE, { message }, exception)
    }
  }

  override fun trace(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_TRACE) {
      log(Level.TRACE, message)
    }
  }

  override fun trace(message: String) {
    if (MINIMUM_LEVEL_COVERS_TRACE) {
      log(Level.TRACE, { message })
    }
  }

  // Depth 2 skips this logger so tinylog reports the real caller
  private inline fun log(level: Level, messageSupplier: () -> String, exception: Throwable? = null) {
    // The supplier is invoked here, after the caller's level check. The tag and formatter are both
    // null, so the message goes to the provider as a plain object.
    provider.log(2, null, level, exception, null, messageSupplier())
  }
}
