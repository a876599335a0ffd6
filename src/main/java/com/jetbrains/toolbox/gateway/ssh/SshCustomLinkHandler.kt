/*
 * Turns a link's query parameters into an ssh command line, but only after the user confirms the
 * target in a dialog. createEnvironment reads h, u, p, launchIde, ideHint and projectHint from the
 * URI, rejects a missing host or a non-numeric port, and joins the port and user@host pieces from
 * the two private helpers.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.DialogService
import kotlinx.coroutines.future.await
import java.net.URI

object SshCustomLinkHandler {
    private fun toUsernameHostString(userName: String?, host: String): String {
        return if (userName != null) {
            "$userName@$host"
        } else {
            host
        }
    }

    /**
     * The trailing space lets the user@host part follow directly, so port 2222 gives "-p 2222 ",
     * and no port gives an empty string.
     */
    private fun toPortString(port: Int?): String {
        return if (port == null) {
            ""
        } else {
            "-p $port "
        }
    }

    data class Result(
        val connectionString: String,
        val launchIde: Boolean,
        val ideHint: String?,
        val projectHint: String?,
    )

    suspend fun createEnvironment(uri: URI, dialogService: DialogService): Result? {
        val query = uri.parseQuery()

        // hostname
        val hostname = query["h"]

        // username
        val user = query["u"]

        // port
        val port = query["p"]
        /**
         * Only the exact text "true" turns this on; a missing or different value leaves it false.
         */
        val launchIde = query["launchIde"] == "true"
        val ideHint = query["ideHint"]
        val projectHint = query["projectHint"]
        if (hostname == null) {
            throw IllegalArgumentException("'h' parameter must be specified")
        }

        /**
         * Both argument checks throw before the dialog opens.
         */
        val portNumber = port?.let { it.toIntOrNull() ?: throw IllegalArgumentException("'p' parameter should be a number") }
        val result = dialogService.showEnvironmentAdditionDialog(hostname, user, portNumber).await()

        /**
         * A declined dialog yields null rather than a result.
         */
        if (!result) {
            return null
        }

        /**
         * For h=myhost, u=dev and p=2222 this builds "ssh -p 2222 dev@myhost"; with only h=myhost
         * it builds "ssh myhost".
         */
        return Result("ssh ${
            toPortString(
                portNumber
            )
        }${
            toUsernameHostString(
                user,
                hostname
            )
        }", launchIde, ideHint, projectHint)
    }
}
