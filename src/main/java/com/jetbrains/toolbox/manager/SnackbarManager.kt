package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.CertificateTrustRequest

/**
 * Only showSnackbar, closeSnackbar and i18n need implementing. The other members are default
 * builders that assemble a SnackbarInfo for a specific situation.
 */
interface SnackbarManager {
    suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult

    suspend fun closeSnackbar(info: SnackbarInfo)

    val i18n: I18n // Access to global translations for ease of use by snackbar creators

    /**
     * The message is shown as given, with no translation. It also forms the analytics key, so
     * every distinct message gets its own key, e.g. "Saved (in-app)".
     */
    fun inAppNotification(message: String): SnackbarInfo =
        SnackbarInfo(
            title = "",
            secondText = message,
            inAppNotificationDuration = InAppNotificationDuration.Short,
            analyticsKey = "$message (in-app)"
        )

    /**
     * The app name is a fixed literal, not translated. shouldQuit is set only here. The proxy URL
     * appears in both the text and the analytics key.
     */
    fun editProxySettings(proxyUrl: String): SnackbarInfo =
        SnackbarInfo(
            secondText = i18n.tr(
                "The proxy server {{proxyAddress}} requires authentication. Enter your credentials to allow {{appName}} to connect through it.",
                "proxyAddress" to proxyUrl,
                "appName" to "Toolbox App"
            ),
            firstActionText = i18n.tr("Disable proxy"),
            secondActionText = i18n.tr("Change settings…"),
            shouldQuit = true,
            notificationType = FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
            analyticsKey = "edit proxy $proxyUrl settings",
            title = i18n.tr("Edit Proxy Settings")
        )

    fun toolLogsNotFound(toolName: String): SnackbarInfo =
        SnackbarInfo(
            secondText = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to toolName),
            firstActionText = i18n.tr("OK"),
            inAppNotificationDuration = InAppNotificationDuration.Short,
            analyticsKey = "log files for $toolName not found",
            title = i18n.tr("Log Files Not Found")
        )

    /**
     * The app name fills both the body and the title.
     */
    fun uninstallFeedback(toolName: String): SnackbarInfo =
        SnackbarInfo(
            firstActionText = i18n.tr("Provide feedback…"),
            secondText = i18n.tr(
                "Tell us about your experience to help improve {{appName}}",
                "appName" to toolName
            ),
            secondActionText = i18n.tr("No, thanks"),
            inAppNotificationDuration = InAppNotificationDuration.Long,
            notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
            analyticsKey = "$toolName is uninstalling",
            title = i18n.tr("{{appName}} Is Uninstalled", "appName" to toolName)
        )

    /**
     * The body has five placeholders, each filled from a named pair; a missing pair would leave
     * its placeholder unfilled. The fingerprint is also embedded in the analytics key, so each
     * certificate is counted separately. No duration is passed, so the SnackbarInfo default
     * applies.
     */
    fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo =
        SnackbarInfo(
            title = i18n.tr("Untrusted Certificate"),
            firstActionText = i18n.tr("Accept"),
            secondActionText = i18n.tr("Reject"),
            secondText = i18n.tr(
                "You are joining an organization in {{ideServicesName}}. This organization uses self-signed HTTPS certificates. Importing an unrecognized certificate can lead to security and usability issues. We recommend accepting and importing the certificate only if you fully understand the potential risks involved.\n" +
                        "Issued to: {{subjectName}}\n" +
                        "Issued by: {{issuerName}}\n" +
                        "Valid until: {{date}}\n" +
                        "SHA256 Fingerprint: {{sha256Fingerprint}}",
                "ideServicesName" to "JetBrains IDE Services",
                "subjectName" to certInfo.subject,
                "issuerName" to certInfo.issuer,
                "date" to certInfo.validTo,
                "sha256Fingerprint" to certInfo.sha256fingerprint
            ),
            notificationType = FusEnums.NotificationType.UNTRUSTED_CERTIFICATE_PROMPT,
            analyticsKey = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})"
        )

    /**
     * The error text is shown untranslated and quoted inside the analytics key.
     */
    fun installationError(error: String): SnackbarInfo =
        SnackbarInfo(
            secondText = error,
            inAppNotificationDuration = InAppNotificationDuration.Long,
            analyticsKey = "'$error' installation error",
            title = i18n.tr("Installation Error")
        )

    /**
     * Unlike installationError, this one offers retry and cancel actions.
     */
    fun updateError(error: String): SnackbarInfo =
        SnackbarInfo(
            secondText = error,
            firstActionText = i18n.tr("Try again"),
            secondActionText = i18n.tr("Cancel"),
            notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
            inAppNotificationDuration = InAppNotificationDuration.Long,
            analyticsKey = "'$error' update error",
            title = i18n.tr("Update Error")
        )

    fun failedToFetchPluginUpdates(error: String): SnackbarInfo =
        SnackbarInfo(
            secondText = error,
            inAppNotificationDuration = InAppNotificationDuration.Long,
            analyticsKey = "'$error' plugins update error",
            title = i18n.tr("Failed to fetch plugin updates")
        )

    fun statisticsWasSent(): SnackbarInfo =
        SnackbarInfo(
            firstActionText = i18n.tr("OK"),
            analyticsKey = "statistics was sent",
            title = i18n.tr("Statistics"),
            secondText = i18n.tr("Statistics successfully submitted")
        )

    /**
     * The org placeholder occurs twice, and one pair fills both. Because the title is empty, the
     * body carries the whole message.
     */
    fun enterpriseOrgJoinError(joinedOrganization: String): SnackbarInfo =
        SnackbarInfo(
            secondText = i18n.tr(
                "{{ideServicesName}} is already configured for {{org}}. Leave {{org}} to connect to the new organization.",
                "ideServicesName" to "JetBrains IDE Services",
                "org" to joinedOrganization
            ),
            inAppNotificationDuration = InAppNotificationDuration.Long,
            analyticsKey = "enterprise org join error",
            title = ""
        )

    /**
     * The email goes into both the text and the analytics key.
     */
    fun accountsRemoved(email: String): SnackbarInfo =
        SnackbarInfo(
            secondText = i18n.tr(
                "Your current account is {{email}}. You have been logged out of all other accounts.",
                "email" to email
            ),
            firstActionText = i18n.tr("OK"),
            secondActionText = i18n.tr("Learn more…"),
            analyticsKey = "removed all JBA except $email",
            title = i18n.tr("Multiple Accounts Are No Longer Supported")
        )

    /**
     * Both variants use fixed untranslated strings and exist only for manual testing of the two
     * layouts.
     */
    fun test(body: String, textOnly: Boolean): SnackbarInfo =
        if (textOnly) {
            SnackbarInfo(
                secondText = body,
                analyticsKey = "test (text-only)",
                title = ""
            )
        } else {
            SnackbarInfo(
                firstActionText = "OK",
                secondText = body,
                secondActionText = "Cancel",
                analyticsKey = "test",
                title = "Snackbar Title"
            )
        }

    /**
     * The named form is used only when count is exactly 1 and a name is known. Otherwise trn picks
     * the plural form by count: 1 with a null name gives "Exception occurred", and 3 gives "3
     * exceptions occurred" in English.
     */
    fun exceptionOccurred(firstExceptionName: String?, count: Int): SnackbarInfo =
        SnackbarInfo(
            secondText = if (count == 1 && firstExceptionName != null) {
                i18n.tr("{{exceptionName}} occurred", "exceptionName" to firstExceptionName)
            } else {
                i18n.trn("Exception occurred", "{{count}} exceptions occurred", count, "count" to count.toString())
            },
            firstActionText = i18n.tr("Report to JetBrains"),
            secondActionText = i18n.tr("Clear all"),
            analyticsKey = "exception occurred",
            title = i18n.tr("Internal Error")
        )

    /**
     * In English, a count of 1 gives "Error report submitted" and 4 gives "4 reports submitted".
     */
    fun exceptionSubmitted(count: Int): SnackbarInfo =
        SnackbarInfo(
            title = i18n.tr("Thank you!"),
            secondText = i18n.trn("Error report submitted", "{{count}} reports submitted", count, "count" to count.toString()),
            firstActionText = i18n.tr("Open"),
            secondActionText = i18n.tr("Dismiss"),
            analyticsKey = "exception submitted"
        )

    /**
     * The stage text is the body. The build number appears only in the analytics key.
     */
    fun cwmClientInstallationError(stage: String, buildNumber: String): SnackbarInfo =
        SnackbarInfo(
            title = i18n.tr("Failed to join Code With Me session"),
            notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
            inAppNotificationDuration = InAppNotificationDuration.Long,
            analyticsKey = "jbc installation $buildNumber",
            secondText = stage
        )

    fun environmentNotAvailable(id: String): SnackbarInfo = SnackbarInfo(
        inAppNotificationDuration = InAppNotificationDuration.Short,
        analyticsKey = "environment unavailable",
        secondText = i18n.tr(
            "Couldn't find the selected environment with id: {{id}}. Falling back to main screen", "id" to id
        ),
        secondActionText = i18n.tr("Dismiss"),
        title = i18n.tr("Unavailable environment")
    )

    /**
     * The message goes into the analytics key untouched, so each distinct error is counted
     * separately.
     */
    fun environmentError(message: String): SnackbarInfo = SnackbarInfo(
        analyticsKey = "environment error $message",
        secondText = i18n.tr(
            "Error: {{error}}",
            "error" to message
        ),
        firstActionText = i18n.tr("Show more information"),
        secondActionText = i18n.tr("Dismiss"),
        title = i18n.tr("")
    )

    /**
     * Only a dismiss action is offered; the build string fills both the body and the analytics
     * key.
     */
    fun toolboxAgentBuildUnavailable(build: String): SnackbarInfo = SnackbarInfo(
        title = i18n.tr("Toolbox Agent distribution unavailable"),
        analyticsKey = "toolbox agent $build",
        secondText = i18n.tr(
            "Failed to get Toolbox Agent {{build}} distribution. Check logs for more information",
            "build" to build
        ),
        secondActionText = i18n.tr("Dismiss")
    )
}
