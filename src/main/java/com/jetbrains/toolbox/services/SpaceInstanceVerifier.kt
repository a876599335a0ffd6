/*
 * Normalizes a user-entered Space address and checks that a server answers at it. verify trims the
 * input and adds an https scheme if none is given. retrieveDomain then cuts the address down to
 * scheme, host and port, and verifySpaceUrl fetches its healthcheck path. A missing connection or
 * a failed fetch raises InvalidUrlException with a translated message. Every other error except
 * cancellation is logged and becomes a generic "Invalid URL" exception.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.i18n.gettext.I18n
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.tinylog.kotlin.Logger
import kotlin.coroutines.cancellation.CancellationException

class SpaceInstanceVerifier(
    private val downloadManager: DownloadManager,
    private val i18n: I18n
) {
    suspend fun verify(instanceUrl: String): String {
        val instanceUrlWithScheme = if(instanceUrl.trim().startsWith("http://") || instanceUrl.trim().startsWith("https://")) {
            instanceUrl.trim()
        } else {
            "https://${instanceUrl.trim()}"
        }
        try {
            // toHttpUrl throws on malformed text, which the Throwable branch turns into "Invalid
            // URL".
            val instanceUrlWithVerifiedDomain = retrieveDomain(instanceUrlWithScheme.toHttpUrl())
            verifySpaceUrl(instanceUrlWithVerifiedDomain)
            return instanceUrlWithVerifiedDomain
        } catch (e: InvalidUrlException) {
            Logger.warn("Invalid Space URL '$instanceUrlWithScheme': ${e.message}")
            throw e
        } catch (e: CancellationException) {
            // Rethrown untouched so coroutine cancellation is not reported as a bad URL.
            throw e
        } catch (t: Throwable) {
            Logger.warn(t, "Something went wrong while checking Space URL '$instanceUrlWithScheme'")
            throw InvalidUrlException(i18n.tr("Invalid URL"))
        }
    }

    private suspend fun verifySpaceUrl(url: String) {
        val session = downloadManager.createSession()
        val urlToCheck = "$url/healthcheck"
        // Only the first element of the returned pair is examined, and any result other than
        // NotConnected or Failed counts as success.
        when(session.getAsync(urlToCheck, 1024).first) {
            is DownloadResult.NotConnected -> {
                throw InvalidUrlException(i18n.tr("Server is unavailable"))
            }
            is DownloadResult.Failed -> {
                throw InvalidUrlException(i18n.tr("This is not a valid Space instance"))
            }
            else -> {

            }
        }
    }

    private fun retrieveDomain(httpUrl: HttpUrl): String {
        val domain = "${httpUrl.scheme}://${httpUrl.host}"
        return if (httpUrl.scheme == "https" && httpUrl.port == 443) {
            domain
        } else {
            "$domain:${httpUrl.port}"
        }
    }
}
