/*
 * Replays log lines that a remote environment printed as JSON into the local tinylog provider. The
 * caller passes each output line to tryLogFromStructuredLoggingOutput: a brace check screens the
 * line, then it is parsed into an object whose level, message and class fields are required. The
 * level is mapped to a tinylog Level, the message gets an environment and class prefix, and the
 * line goes straight to the provider. A false result tells the caller to log the raw line itself.
 */
package com.jetbrains.toolbox.common.logging

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import org.tinylog.format.MessageFormatter
import org.tinylog.provider.ProviderRegistry

object StructuredLogging {

    /**
     * True if this is known structured logging JSON.
     * Returns true if logging was successful, false if we should do the default logging.
     */
    fun tryLogFromStructuredLoggingOutput(
        line: String,
        environmentId: String
    ): Boolean {

        // A quick screen so plain text lines skip JSON parsing; leading and trailing whitespace is
        // ignored.
        if (line.trim().let { !it.startsWith("{") || !it.endsWith("}") }) {
            return false
        }

        val logStructured = try {
            Json.parseToJsonElement(line)
        } catch (e: SerializationException) {
            Logger.warn("Unable to parse line as JSON structured logging: $line")
            return false
        } as? JsonObject

        // Valid JSON that is not an object, such as an array, ends up here as null.
        if (logStructured == null) {
            return false
        }

        // A missing field, a non-primitive value or a JSON null in any of these three fields means
        // the line is not treated as structured.
        val levelString = (logStructured["level"] as? JsonPrimitive)?.contentOrNull ?: return false
        val message = (logStructured["message"] as? JsonPrimitive)?.contentOrNull ?: return false
        val classCanonicalName = (logStructured["class"] as? JsonPrimitive)?.contentOrNull ?: return false
        val tag = (logStructured["tag"] as? JsonPrimitive)?.contentOrNull?.nullIfBlank
        val exceptionString = (logStructured["exception"] as? JsonPrimitive)?.contentOrNull?.nullIfBlank

        val logLevel = when (levelString) {
            "INFO" -> Level.INFO
            "WARN" -> Level.WARN
            "DEBUG" -> Level.DEBUG
            "ERROR" -> Level.ERROR
            "TRACE" -> Level.TRACE
            else -> {
                Logger.warn("Unable to convert remote log level: $levelString")
                Level.ERROR
            }
        }
        // Only the exception text travels over the wire, so it is wrapped as the message of a
        // local exception.
        val exception = exceptionString?.let { IllegalStateException(it) }
        // Example: "env1", "com.foo.Bar" and "hi" give "env1 Bar REMOTE-LOG: hi".
        val fullMessage = getLogMessagePrefix(environmentId, classCanonicalName) + message
        val loggingProvider = ProviderRegistry.getLoggingProvider()
        loggingProvider.log(
            javaClass.name,
            tag,
            logLevel,
            exception,
            DummyMessageFormatter,
            fullMessage
        )
        return true
    }

    fun getLogMessagePrefix(environmentId: String, className: String): String {
        val classNameShort = className.substringAfterLast(".")
        return "$environmentId $classNameShort REMOTE-LOG: "
    }

    /**
     * Returns the message as given and ignores the arguments, so the remote text reaches the
     * provider unchanged.
     */
    object DummyMessageFormatter : MessageFormatter {
        override fun format(message: String, arguments: Array<out Any?>?): String {
            return message
        }
    }

}
