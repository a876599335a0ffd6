/*
 * Adapts slf4j loggers to the kernel's KLogger by wrapping each in a JVMLogger. Loggers can be
 * looked up by class, by an object's runtime class or by name, all ending in
 * LoggerFactory.getLogger, and loggingContext reads or replaces the current thread's MDC map.
 */
package com.jetbrains.toolbox.rhizome

import fleet.util.logging.JVMLogger
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggerFactory
import org.slf4j.LoggerFactory
import org.slf4j.MDC
import kotlin.reflect.KClass

/**
 * This implementation will get the slf4j logger.
 *
 */
class Slf4jKLoggerFactory : KLoggerFactory {

  override fun logger(owner: KClass<*>): KLogger = defaultLogger(owner)

  fun logger(owner: Any): KLogger = defaultLogger(owner.javaClass.kotlin)

  fun logger(name: String): KLogger = defaultLogger(name)

  private fun defaultLogger(name: String): KLogger {
    val slf4jLogger = LoggerFactory.getLogger(name)
    return KLogger(JVMLogger(slf4jLogger!!))
  }

  private fun defaultLogger(clazz: KClass<*>): KLogger = defaultLogger(clazz.java)

  private fun defaultLogger(clazz: Class<*>): KLogger {
    val slf4jLogger = LoggerFactory.getLogger(clazz)
    return KLogger(JVMLogger(slf4jLogger!!))
  }

  /**
   * Logging context stored internally as [MDC]
   */
  var loggingContext: Map<String, String>?
    get() = MDC.getCopyOfContextMap()
    set(map) {
      // A null map clears the MDC instead of installing an empty map.
      if (map == null) {
        MDC.clear()
      }
      else {
        MDC.setContextMap(map)
      }
    }
}
