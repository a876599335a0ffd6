/*
 * Turns an exception into a form-encoded report carrying OS, JVM and build details, gzips it, and
 * posts it to a configurable endpoint. It returns the numeric id the server sends back. submit
 * takes an HTTP client from a new download session. createBody fills the form fields, and the gzip
 * extension wraps the form so the whole body is compressed before sending. The blocking call runs
 * on the IO dispatcher.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.versionNumber
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.tbe.test.access.api.TbeTestConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody

class ExceptionSubmitterImpl(
    private val downloadManager: DownloadManager,
    private val euaConfig: EuaConfig,
    private val submitUrl: String = TbeTestConstants.EXCEPTION_SUBMIT_URL_VARIABLE_NAME.getSystemValue()
        ?: "https://ea-report.example/trackerRpc/idea/createScr"
) : ExceptionSubmitter {

    /**
     * Returns the trimmed response body parsed as an integer, or null when the body is absent or
     * not numeric; for example " 4213\n" gives 4213 and "error" gives null.
     */
    override suspend fun submit(exception: ExceptionData): Int? {
        val httpClient = downloadManager.createSession().httpClient
        val request = Request.Builder()
            .url(submitUrl)
            .header("User-Agent", Build.userAgent)
            .header("Content-Encoding", "gzip")
            .post(createBody(exception).gzip())
            .build()

        return withContext(Dispatchers.IO) {
            // use closes the response even when reading the body throws.
            httpClient.newCall(request).execute().use { response ->
                response.body?.string()?.trim()?.toIntOrNull()
            }
        }
    }

    private fun createBody(exception: ExceptionData): RequestBody {
        return FormBody.Builder().apply {
            add("protocol.version", "1.1")
            // OS info
            add("os.cpu.arch", System.getProperty("os.arch"))
            add("os.name", System.getProperty("os.name"))
            // Java Version
            add(
                "java.version",
                System.getProperty("java.runtime.version", System.getProperty("java.version")),
            )
            add("java.vm.vendor", System.getProperty("java.vm.vendor", "Unknown"))
            // App info
            add("app.name", "Toolbox App")
            add("app.name.full", "Toolbox App")
            add("app.name.version", Build.applicationFullNameVersion)
            add("app.eap", euaConfig.isEap.toString())
            add("app.internal", Build.isSNAPSHOT.toString())
            add("app.build", "TB-${Build.buildNumber}")
            add("app.version.major", Build.versionNumber)
            // Takes the third build-number component, or "0" when the build number has fewer than
            // three components.
            add("app.version.minor", Build.buildNumber.components.getOrElse(2) { "0" })
            add("app.build.date", Build.buildDate.toEpochMilliseconds().toString())
            add("app.build.date.release", "unknown")
            add("app.product.code", "TB")
            add("app.build.number", Build.buildNumber.toString())
            add("app.vcs.commit", Build.commitHash)
            // User info
            add("user.login", "idea_anonymous")
            add("user.password", "guest")
            // An empty message leaves error.message out of the form rather than sending it blank.
            if (exception.message.isNotEmpty()) {
                add("error.message", exception.message)
            }
            add("error.stacktrace", exception.stackTraceToString())
        }.build()
    }

    /**
     * The wrapped body is read and compressed once, when this is called.
     */
    fun RequestBody.gzip(): RequestBody = GzippedRequestBody(this)
}
