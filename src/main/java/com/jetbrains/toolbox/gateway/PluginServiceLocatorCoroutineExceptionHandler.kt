/*
 * Coroutine exception handler that hands every uncaught exception, together with its context, to
 * the plugin service locator; the caller supplies the context key.
 */
package com.jetbrains.toolbox.gateway

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class PluginServiceLocatorCoroutineExceptionHandler(key: CoroutineExceptionHandler.Key, private val locator: PluginServiceLocator) :
  AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    locator.handlePluginException(context, exception)
  }
}
