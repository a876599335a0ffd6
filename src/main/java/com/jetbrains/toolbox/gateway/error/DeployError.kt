/*
 * Defines the sealed set of failures that stop Toolbox Agent from deploying. Each subclass fixes a
 * plain English message and a localized text built with trl, and some fill placeholders from
 * constructor arguments. Some subclasses also build a description of text, bullet points and an
 * optional action for display. A kill action is a suspend lambda that runs to completion on the IO
 * dispatcher when triggered, and it is left out of the description when the lambda is null.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Errors that prevent the successful deployment of Toolbox Agent.
 */
sealed class DeployError(): EnvironmentError() {

    class UploadError : DeployError() {
        override val message = "Can't upload Toolbox Agent"
        override val localized: LocalizableString = trl(message)
    }

    /**
     * The constructor overrides detailed, so callers can pass a more specific explanation. It
     * defaults to a generic download message, while message and localized stay fixed.
     */
    class DownloadError(override val detailed: LocalizableString = trl("Can't download Toolbox Agent")) : DeployError() {
        override val message = "Failed to download Toolbox Agent on the remote host"
        override val localized: LocalizableString = trl(message)
    }

    class NoDiskSpace : DeployError() {
        override val message = "Not enough free disk space to download Toolbox Agent"
        override val localized: LocalizableString = trl(message)
    }

    /**
     * The target is written into message directly and passed to trl as the target placeholder. The
     * cause is surfaced through Throwable's cause property and stays null by default.
     */
    class LaunchError(target: String, override val cause: Throwable? = null) : DeployError() {
        override val message = "Can't launch $target"
        override val localized: LocalizableString = trl("Can't launch {{target}}", "target" to target)
    }

    class SelfCheckError : DeployError() {
        override val message = "Toolbox Agent failed self-check after downloading"
        override val localized: LocalizableString = trl(message)
    }

    class JavaIsMissingError(javaVersion: String) : DeployError() {
        override val message = "Java is missing, expected java $javaVersion to be found on host machine"
        override val localized: LocalizableString = trl("Java is missing, expected java {{javaVersion}} to be found on host machine", "javaVersion" to javaVersion)
    }

    class UntarError : DeployError() {
        override val message = "Failed to extract distribution archive"
        override val localized: LocalizableString = trl(message)
    }

    /**
     * Only whole seconds are reported, so a timeout of 90.7 seconds reads as 90 seconds in both
     * the plain and the localized text.
     */
    class DeployTimeout(timeout: Duration) : DeployError() {
        override val message = "Deploy process didn't finish in ${timeout.inWholeSeconds} seconds"
        override val localized: LocalizableString = trl("Deploy process didn't finish in {{timeout}} seconds", "timeout" to timeout.inWholeSeconds.toString())
    }

    class ToolboxAppRunning(killToolboxAction: (suspend () -> Boolean)?) : DeployError() {
        override val message = "Toolbox App is running on remote environment"
        override val localized: LocalizableString = trl(message)
        /**
         * If killToolboxAction is null, listOfNotNull drops the action entry and leaves only the
         * explanatory text.
         */
        override val description = listOf(
            DescriptionTree.Text(trl("In current version, the Toolbox Agent can't be run alongside the Toolbox App. In order to start using the environment as a remote one, the user should quit the Toolbox App"))
        ) + listOfNotNull(killToolboxAction?.let {
            // runBlocking bridges the non-suspending action callback to the suspend lambda. It
            // blocks the calling thread until the lambda finishes on the IO dispatcher.
            DescriptionTree.Action(trl("Kill Toolbox App")) { runBlocking(Dispatchers.IO) { it.invoke() } }
        })
    }

    class MalformedCliResponse(killToolboxAction: (suspend () -> Boolean)?) : DeployError() {
        override val message = "The running instance of Toolbox sends malformed response"
        override val localized: LocalizableString = trl(message)
        /**
         * Two text entries come first, and the kill action is appended only when a lambda was
         * supplied. This follows the same null rule as ToolboxAppRunning.
         */
        override val description = listOf(
            DescriptionTree.Text(trl("There's a running instance of Toolbox App or Toolbox Agent on remote environment. However, it's either not compatible with the current version or corrupted.")),
            DescriptionTree.Text(trl("The problem can be resolved by killing the Toolbox application on remote side."))
        ) + listOfNotNull(killToolboxAction?.let {
            DescriptionTree.Action(trl("Kill Toolbox process")) { runBlocking(Dispatchers.IO) { it.invoke() } }
        })
    }

    class UnsupportedOSError: DeployError() {
        override val message = "Unsupported OS"
        override val localized: LocalizableString = trl(message)
    }

    class TarMissing: DeployError() {
        override val message = "'tar' command is missing"
        override val localized: LocalizableString = trl(message)
    }

    class PowershellCoreNotSupported: DeployError() {
        override val message = "Unsupported login shell"
        override val localized: LocalizableString = trl(message)
        /**
         * The bullet list names the Windows shells that are accepted. These shell names are
         * wrapped with notr, while the sentences use trl.
         */
        override val description = listOf(
            DescriptionTree.Text(trl("The default SSH login shell on remote machine is Powershell Core. Unfortunately, this shell is currently not supported. Currently supported Windows shells are:")),
            DescriptionTree.Bulletpoints(listOf(notr("cmd"), notr("PowerShell Desktop")))
        )
    }

    class SshDeployFailed(reason: String? = null) : DeployError() {
        /**
         * A non-null reason is appended after a colon. For example, the reason "timeout" gives
         * "Failed to deploy Toolbox Agent to remote machine: timeout", and null gives the
         * unknown-error wording.
         */
        override val message = if (reason != null) {
            "Failed to deploy Toolbox Agent to remote machine: $reason"
        } else "Failed to deploy Toolbox Agent to remote machine due to unknown error"
        /**
         * This picks the same branch as message, so both texts agree on whether a reason is shown.
         */
        override val localized: LocalizableString = if (reason != null) {
            trl("Failed to deploy Toolbox Agent to remote machine: {{reason}}", "reason" to reason)
        } else trl("Failed to deploy Toolbox Agent to remote machine due to unknown error")
        /**
         * Troubleshooting steps and the issue-report link appear only when no reason is known.
         * With a reason, description is an empty list rather than null.
         */
        override val description = if (reason == null) {
            listOf(
                DescriptionTree.Text(trl("Toolbox App was unable to detect the reason for the failure. Try the following steps:")),
                DescriptionTree.Bulletpoints(listOf(
                    trl("Ensure that the remote machine meets all minimum requirements"),
                    trl("Check if the connection can be established via the command line using the SSH command"),
                    trl("If the problem persists, please report the issue in [url]{{youTrackUrl}}|YouTrack[/url]", "youTrackUrl" to generateReportIssueUrl())
                ))
            )
        } else emptyList()
    }
}
