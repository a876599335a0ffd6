/*
 * Interceptor that logs each request line before passing it on, then the response status line
 * after it returns, tagged with a label chosen by the two factory methods. Header lines are added
 * only at Headers verbosity or above, with values hidden for sensitive-looking names; at None
 * nothing is logged and the request passes through unchanged.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import org.tinylog.kotlin.Logger

class HttpLogger private constructor(private val type: String, private val level: HttpLoggingVerbosity) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        if (level != HttpLoggingVerbosity.None) {
            val requestLog = StringBuilder().apply {
                append("$type request --> ${request.method} ${request.url}")

                logHeaders(this, request.headers)
            }.toString()

            Logger.info(requestLog)
        }

        val response = chain.proceed(request)

        if (level != HttpLoggingVerbosity.None) {
            val responseLog = StringBuilder().apply {
                append("$type response <-- ${response.code} ${response.message} ${request.url}")

                logHeaders(this, response.headers)
            }.toString()

            Logger.info(responseLog)
        }

        return response
    }

    private fun logHeaders(sb: StringBuilder, headers: Headers) {
        // Relies on the enum's declaration order, so any level declared after Headers also prints
        // headers.
        if (level >= HttpLoggingVerbosity.Headers) {
            sb.apply {
                append('\n')
                headers.forEach { header ->
                    val value = if (isSensitive(header.first)) "<redacted>" else header.second
                    append("${header.first}: $value").append('\n')
                }
            }
        }
    }

    /**
     * Case-insensitive substring match, so names such as Authorization, X-Api-Key or Set-Cookie
     * are redacted.
     */
    private fun isSensitive(name: String): Boolean {
        val lower = name.lowercase()
        return lower.contains("auth") || lower.contains("token") || lower.contains("key") || lower.contains("cookie")
    }

    companion object {
        fun network(level: HttpLoggingVerbosity) = HttpLogger("network", level)

        /**
         * Entries from this instance carry the label "cache".
         */
        fun app(level: HttpLoggingVerbosity) = HttpLogger("cache", level)
    }
}
