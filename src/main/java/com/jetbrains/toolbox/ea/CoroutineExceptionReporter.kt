/*
 * Receives exceptions that escape coroutines whose context holds this element, logs a one-line
 * summary at error level and the full throwable at debug level, then passes the throwable to the
 * collector.
 */
package com.jetbrains.toolbox.ea

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.tinylog.kotlin.Logger

class CoroutineExceptionReporter(
    private val exceptionCollector: ExceptionCollector
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.error("Unhandled exception in a coroutine ${exception::class.simpleName}: ${exception.message}")
        Logger.debug(exception)
        exceptionCollector.log(exception)
    }
}
