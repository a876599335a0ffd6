/*
 * Property delegate whose each read returns a separate MessageDigest cloned from one prototype, so
 * readers get their own digest state; if cloning throws, it logs and creates a fresh instance.
 */
package com.jetbrains.toolbox.common.security

import java.security.MessageDigest

import kotlin.reflect.KProperty

import org.tinylog.kotlin.Logger

class CloningMessageDigest(private val type: String) {
  private val instance = MessageDigest.getInstance(type)

  operator fun getValue(thisRef: Nothing?, property: KProperty<*>): MessageDigest {
    return try {
      instance.clone() as MessageDigest
    }
    catch (t: Throwable) {
      Logger.info(t, "Cannot clone hasher for $type")
      MessageDigest.getInstance(type)
    }
  }
}
