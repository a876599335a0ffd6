/*
 * Shows and closes snackbars and builds SnackbarInfo values for specific situations through
 * default methods. Each builder fills a header, a body, optional action and dismiss labels, a
 * duration, a notification type and an id. It only returns a value: nothing appears until the
 * result is passed to showSnackbar. Text is translated with i18n.tr, or i18n.trn for counts, and
 * each {{name}} placeholder is filled from a name-to-value pair. Some bodies pass caller text
 * unchanged. Most ids are built from the arguments, so different inputs give different ids.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.CertificateTrustRequest

interface SnackbarManager {
    /**
     * Suspends until a SnackbarResult is available for the given info.
     */
    suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult

    /**
     * Takes a SnackbarInfo rather than a handle, so the caller must keep or rebuild the info it
     * showed.
     */
    suspend fun closeSnackbar(info: SnackbarInfo)

    /**
     * Every default builder below reads this on each call, so an implementation must have it ready
     * before any builder runs.
     */
    val i18n: I18n // Access to global translations for ease of use by snackbar creators

    /**
     * The message is used untranslated, the header is empty and no labels are set. The id wraps
     * the message, so "Saved" gives the id "Saved (in-app)".
     */
    fun inAppNotification(message: String): SnackbarInfo =
        SnackbarInfo(
            header = "",
            body = message,
            duration = InAppNotificationDuration.Short,
            id = "$message (in-app)"
        )

    /**
     * The app name is a fixed literal, not translated. The proxy URL
     * appears in both the text and the analytics key.
     */
    fun editProxySettings(proxyUrl: String): SnackbarInfo =
        SnackbarInfo(
            body = i18n.tr(
                "The proxy server {{proxyAddress}} requires authentication. Enter your credentials to allow {{appName}} to connect through it.",
                "proxyAddress" to proxyUrl,
                "appName" to "Toolbox App"
            ),
            actionLabel = i18n.tr("Disable proxy"),
            dismissLabel = i18n.tr("Change settings…"),
            notificationType = FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
            id = "edit proxy $proxyUrl settings",
            header = i18n.tr("Edit Proxy Settings")
        )

    /**
     * The tool name fills both the translated body and the id: "X" gives the id "log files for X
     * not found". Only an OK action is offered, with a short duration.
     */
    fun toolLogsNotFound(toolName: String): SnackbarInfo =
        SnackbarInfo(
            body = i18n.tr("Failed to locate the log files for {{appName}}", "appName" to toolName),
            actionLabel = i18n.tr("OK"),
            duration = InAppNotificationDuration.Short,
            id = "log files for $toolName not found",
            header = i18n.tr("Log Files Not Found")
        )

    /**
     * The tool name goes into both the body and the translated header. With the long duration and
     * the feedback notification type, "X" gives the id "X is uninstalling".
     */
    fun uninstallFeedback(toolName: String): SnackbarInfo =
        SnackbarInfo(
            actionLabel = i18n.tr("Provide feedback…"),
            body = i18n.tr(
                "Tell us about your experience to help improve {{appName}}",
                "appName" to toolName
            ),
            dismissLabel = i18n.tr("No, thanks"),
            duration = InAppNotificationDuration.Long,
            notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
            id = "$toolName is uninstalling",
            header = i18n.tr("{{appName}} Is Uninstalled", "appName" to toolName)
        )

    /**
     * The body joins its lines with "+" and "\n" into one string, so the whole joined text is the
     * translation key. The subject, issuer, validTo and fingerprint values fill the placeholders.
     * The id depends only on the fingerprint, so the same certificate always maps to the same id.
     */
    fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo =
        SnackbarInfo(
            header = i18n.tr("Untrusted Certificate"),
            actionLabel = i18n.tr("Accept"),
            dismissLabel = i18n.tr("Reject"),
            body = i18n.tr(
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
            id = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})"
        )

    /**
     * The error text is shown as given, not translated. Only the header goes through i18n. An
     * error "disk full" gives the id "'disk full' installation error".
     */
    fun installationError(error: String): SnackbarInfo =
        SnackbarInfo(
            body = error,
            duration = InAppNotificationDuration.Long,
            id = "'$error' installation error",
            header = i18n.tr("Installation Error")
        )

    /**
     * Same body and id scheme as installationError, but it adds retry and cancel labels and the
     * progress error notification type. "disk full" gives the id "'disk full' update error".
     */
    fun updateError(error: String): SnackbarInfo =
        SnackbarInfo(
            body = error,
            actionLabel = i18n.tr("Try again"),
            dismissLabel = i18n.tr("Cancel"),
            notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
            duration = InAppNotificationDuration.Long,
            id = "'$error' update error",
            header = i18n.tr("Update Error")
        )

    /**
     * The error text is shown unchanged with no labels. The id quotes the error, as in
     * installationError.
     */
    fun failedToFetchPluginUpdates(error: String): SnackbarInfo =
        SnackbarInfo(
            body = error,
            duration = InAppNotificationDuration.Long,
            id = "'$error' plugins update error",
            header = i18n.tr("Failed to fetch plugin updates")
        )

    /**
     * Takes no arguments, so every call builds the same id and text.
     */
    fun statisticsWasSent(): SnackbarInfo =
        SnackbarInfo(
            actionLabel = i18n.tr("OK"),
            id = "statistics was sent",
            header = i18n.tr("Statistics"),
            body = i18n.tr("Statistics successfully submitted")
        )

    /**
     * Both {{org}} placeholders are filled from the one "org" pair. The id is fixed, so it does
     * not change with the organization name, and the header is left empty.
     */
    fun enterpriseOrgJoinError(joinedOrganization: String): SnackbarInfo =
        SnackbarInfo(
            body = i18n.tr(
                "{{ideServicesName}} is already configured for {{org}}. Leave {{org}} to connect to the new organization.",
                "ideServicesName" to "JetBrains IDE Services",
                "org" to joinedOrganization
            ),
            duration = InAppNotificationDuration.Long,
            id = "enterprise org join error",
            header = ""
        )

    /**
     * The email fills the body and the id, so "a@b" gives the id "removed all JBA except a@b". OK
     * and learn-more labels are offered.
     */
    fun accountsRemoved(email: String): SnackbarInfo =
        SnackbarInfo(
            body = i18n.tr(
                "Your current account is {{email}}. You have been logged out of all other accounts.",
                "email" to email
            ),
            actionLabel = i18n.tr("OK"),
            dismissLabel = i18n.tr("Learn more…"),
            id = "removed all JBA except $email",
            header = i18n.tr("Multiple Accounts Are No Longer Supported")
        )

    /**
     * textOnly picks between two fixed layouts, and neither goes through i18n.
     */
    fun test(body: String, textOnly: Boolean): SnackbarInfo =
        if (textOnly) {
            // Body only: there are no labels and the header is empty.
            SnackbarInfo(
                body = body,
                id = "test (text-only)",
                header = ""
            )
        } else {
            // Full layout with literal OK and Cancel labels and a fixed title.
            SnackbarInfo(
                actionLabel = "OK",
                body = body,
                dismissLabel = "Cancel",
                id = "test",
                header = "Snackbar Title"
            )
        }

    /**
     * The body depends on both arguments. ("IOException", 1) names the exception. (null, 1), ("X",
     * 3) or a count of 0 all fall through to the count form, which ignores the name. The id stays
     * fixed whatever the count.
     */
    fun exceptionOccurred(firstExceptionName: String?, count: Int): SnackbarInfo =
        SnackbarInfo(
            body = if (count == 1 && firstExceptionName != null) {
                // Reached only when exactly one exception is reported and its name is known.
                i18n.tr("{{exceptionName}} occurred", "exceptionName" to firstExceptionName)
            } else {
                // trn chooses a singular or plural form from count, and the same count is also put
                // in as text for {{count}}. For count 3, the English plural reads "3 exceptions
                // occurred".
                i18n.trn("Exception occurred", "{{count}} exceptions occurred", count, "count" to count.toString())
            },
            actionLabel = i18n.tr("Report to JetBrains"),
            dismissLabel = i18n.tr("Clear all"),
            id = "exception occurred",
            header = i18n.tr("Internal Error")
        )

    /**
     * trn picks the form by count, as in exceptionOccurred. The id is fixed, so it does not change
     * with the count.
     */
    fun exceptionSubmitted(count: Int): SnackbarInfo =
        SnackbarInfo(
            header = i18n.tr("Thank you!"),
            body = i18n.trn("Error report submitted", "{{count}} reports submitted", count, "count" to count.toString()),
            actionLabel = i18n.tr("Open"),
            dismissLabel = i18n.tr("Dismiss"),
            id = "exception submitted"
        )

    /**
     * The stage text becomes the body untranslated. The id uses only buildNumber, so failures at
     * different stages of the same build share one id.
     */
    fun cwmClientInstallationError(stage: String, buildNumber: String): SnackbarInfo =
        SnackbarInfo(
            header = i18n.tr("Failed to join Code With Me session"),
            notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
            duration = InAppNotificationDuration.Long,
            id = "jbc installation $buildNumber",
            body = stage
        )

    /**
     * The environment id appears only in the body. The snackbar id is fixed, so lookups for
     * different environments all share it.
     */
    fun environmentNotAvailable(id: String): SnackbarInfo = SnackbarInfo(
        duration = InAppNotificationDuration.Short,
        id = "environment unavailable",
        body = i18n.tr(
            "Couldn't find the selected environment with id: {{id}}. Falling back to main screen", "id" to id
        ),
        dismissLabel = i18n.tr("Dismiss"),
        header = i18n.tr("Unavailable environment")
    )

    /**
     * The message fills the {{error}} placeholder and is also put into the id, so "timeout" gives
     * the id "environment error timeout".
     */
    fun environmentError(message: String): SnackbarInfo = SnackbarInfo(
        id = "environment error $message",
        body = i18n.tr(
            "Error: {{error}}",
            "error" to message
        ),
        actionLabel = i18n.tr("Show more information"),
        dismissLabel = i18n.tr("Dismiss"),
        header = i18n.tr("")
    )

    /**
     * The build string fills both the body and the id, and only a dismiss label is set.
     */
    fun toolboxAgentBuildUnavailable(build: String): SnackbarInfo = SnackbarInfo(
        header = i18n.tr("Toolbox Agent distribution unavailable"),
        id = "toolbox agent $build",
        body = i18n.tr(
            "Failed to get Toolbox Agent {{build}} distribution. Check logs for more information",
            "build" to build
        ),
        dismissLabel = i18n.tr("Dismiss")
    )
}
