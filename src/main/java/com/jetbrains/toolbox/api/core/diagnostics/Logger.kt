/*
 * Defines a logging contract with warn, debug, info, trace and error levels, each taking a message
 * lambda or a plain string, with or without a Throwable.
 */
package com.jetbrains.toolbox.api.core.diagnostics

interface Logger {
  /**
   * The lambda forms give the implementation a function, so the message text is built only if it
   * is invoked.
   */
  fun warn(exception: Throwable, message: () -> String)
  fun debug(exception: Throwable, message: () -> String)
  fun info(exception: Throwable, message: () -> String)
  /**
   * DeprecationLevel.ERROR makes any Kotlin call to this overload fail to compile.
   */
  @Deprecated("Don't trace with exceptions because it hurts the performance", level = DeprecationLevel.ERROR)
  fun trace(exception: Throwable, message: () -> String)
  fun error(exception: Throwable, message: () -> String)

  fun warn(message: () -> String)
  fun debug(message: () -> String)
  fun info(message: () -> String)
  fun trace(message: () -> String)
  fun error(message: () -> String)

  fun warn(exception: Throwable, message: String)
  fun debug(exception: Throwable, message: String)
  fun info(exception: Throwable, message: String)
  @Deprecated("Don't trace with exceptions because it hurts the performance", level = DeprecationLevel.ERROR)
  fun trace(exception: Throwable, message: String)
  fun error(exception: Throwable, message: String)

  fun warn(message: String)
  fun debug(message: String)
  fun info(message: String)
  fun trace(message: String)
  fun error(message: String)
}
