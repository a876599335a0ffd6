/*
 * Reads the bundled SSH deploy and bootstrap script resources and shapes them for the remote
 * shell: bootstrap scripts as a single command line, the PowerShell deploy script with CRLF
 * endings, and the shell deploy script without comments or the shell line. Every accessor reads
 * through getResourceAsString, which decodes the whole resource as UTF-8.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.gateway.deploy.asOneliner
import com.jetbrains.toolbox.gateway.deploy.removeCommentsAndShellLine

object DeployScripts {

    private const val SSH_DEPLOY_SHELL_SCRIPT_FILENAME = "ssh-deploy-script.sh"
    private const val SSH_DEPLOY_POWERSHELL_SCRIPT_FILENAME = "ssh-deploy-script.ps1"
    private const val SSH_DEPLOY_BOOTSTRAP_SHELL_SCRIPT_FILENAME = "ssh-deploy-bootstrap.sh"
    private const val SSH_DEPLOY_BOOTSTRAP_POWERSHELL_SCRIPT_FILENAME = "ssh-deploy-bootstrap.ps1"


    fun getPowershellBootstrapScriptOneliner(): String {
        val resourceName = SSH_DEPLOY_BOOTSTRAP_POWERSHELL_SCRIPT_FILENAME
        // Trimmed lines that are blank or start with '#' are dropped, so only the command line
        // should remain.
        val linesFromResource = getResourceAsString(resourceName).lines().map { it.trim() }.filter {
            it.isNotEmpty() && !it.startsWith('#')
        }
        // Zero or several remaining lines fail with IllegalStateException, and the message lists
        // them.
        check(linesFromResource.size == 1) {
            "Expecting one and only line from bootstrap '$resourceName', but got:\n" +
                    linesFromResource.joinToString("\n")
        }

        return linesFromResource.single()
    }

    fun getPosixBootstrapScriptOneliner(): String {
        return getResourceAsString(SSH_DEPLOY_BOOTSTRAP_SHELL_SCRIPT_FILENAME).asOneliner()
    }

    /**
     * Returns the PowerShell deploy script from the corresponding resource,
     * with every line ending normalized to `\r\n`.
     */
    fun getDeployPowershellScriptContent(): String {
        val rawString = getResourceAsString(SSH_DEPLOY_POWERSHELL_SCRIPT_FILENAME)
        // Stripping carriage returns first keeps existing CRLF from becoming \r\r\n; "a\r\nb"
        // becomes "a\nb", then "a\r\nb".
        return rawString.replace("\r", "").replace("\n", "\r\n")
    }

    /**
     * Returns the shell deploy script without comments and the shell line.
     */
    fun getDeployShellScriptContent(): String {
        val rawString = getResourceAsString(SSH_DEPLOY_SHELL_SCRIPT_FILENAME)
        return rawString.lines().removeCommentsAndShellLine().joinToString("\n")
    }

    private fun getResourceAsString(resourceName: String): String {
        // A missing resource fails at !! with NullPointerException; use closes the stream after
        // reading.
        return DeployScripts::class.java.classLoader.getResourceAsStream(resourceName)!!.use { stream ->
            stream.readAllBytes().decodeToString()
        }
    }
}
