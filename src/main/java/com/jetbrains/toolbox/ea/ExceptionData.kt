/*
 * Captures a throwable's message, class name, stack frames and cause chain as plain values. The
 * frames can be rendered as printStackTrace-style text or as a three-frame summary, and sanitize
 * returns a copy without messages.
 */
package com.jetbrains.toolbox.ea

data class ExceptionData(
    val message: String,
    val className: String,
    private val stackTrace: List<StackTraceElementData>,
    private val cause: ExceptionData?
) {

    /**
     * A null message becomes empty, and causes are converted recursively to the end of the chain.
     */
    constructor(t: Throwable) : this(
        message = t.message ?: "",
        className = t::class.java.name,
        stackTrace = t.stackTrace.map { StackTraceElementData(it.className, it.methodName, it.fileName, it.lineNumber) },
        cause = t.cause?.let { ExceptionData(it) }
    )

    class StackTraceElementData(
        val className: String?,
        val methodName: String?,
        val fileName: String?,
        val lineNumber: Int
    )

    fun stackTraceToString(): String {
        return buildString {
            appendStacktraceString(this)
        }
    }

    /**
     * Joins the first three frames with the default comma separator, e.g. "Foo.kt:12, Bar.kt:40",
     * and a missing file name prints as null.
     */
    val shortStackTrace: String
        get() = stackTrace.take(3).joinToString { "${it.fileName}:${it.lineNumber}" }

    /**
     * Writes only the frames, not this entry's own header. Each cause adds a Caused by line, and
     * then its frames are appended recursively.
     */
    private fun appendStacktraceString(sb: StringBuilder) {
        this.stackTrace.forEach {
            "\tat ${
                StackTraceElement(
                    null,
                    null,
                    null,
                    it.className,
                    it.methodName,
                    it.fileName,
                    it.lineNumber
                )
            }".also(sb::appendLine)
        }

        this.cause?.also {
            "\tCaused by: ${it.className}: ${it.message}"
                .also(sb::appendLine)

            it.appendStacktraceString(sb)
        }
    }

    /**
     * Empties every message along the cause chain but keeps class names and frames.
     */
    fun sanitize(): ExceptionData = this.copy(
        message = "",
        cause = this.cause?.sanitize()
    )
}
