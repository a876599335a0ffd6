/*
 * Forwards Koin's own log messages to tinylog at the matching severity and drops messages at level
 * NONE.
 */
package com.jetbrains.toolbox.entry

import org.koin.core.logger.Level
import org.koin.core.logger.Logger

class KoinLogger : Logger() {
  override fun display(level: Level, msg: String) {
    when (level) {
      Level.DEBUG -> {
        org.tinylog.kotlin.Logger.debug(msg)
      }
      Level.INFO -> {
        org.tinylog.kotlin.Logger.info(msg)
      }
      Level.WARNING -> {
        org.tinylog.kotlin.Logger.warn(msg)
      }
      Level.ERROR -> {
        org.tinylog.kotlin.Logger.error(msg)
      }
      Level.NONE -> {
      }
    }
  }
}
