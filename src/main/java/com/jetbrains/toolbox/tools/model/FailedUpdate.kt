package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes a tool update that did not complete.
 *
 * @property buildNumber The build number of the failed update
 * @property shouldPostponeUntil Optional timestamp until which the update should be postponed.
 * @property reason Why the update did not complete.
 */
@Serializable
data class FailedUpdate(
    @SerialName("build_number")
    val buildNumber: BuildNumber,
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    @SerialName("should_postpone_until")
    val shouldPostponeUntil: Instant?,
    val reason: Reason,
) {

    /**
     * Sealed interface representing the reason for an update failure.
     *
     * Two main categories:
     * - [Cancelled]: The update was cancelled
     * - [Failed]: Technical failure with detailed [LocalizableString] explanation
     */
    @Serializable
    sealed interface Reason {
        /**
         * The update was cancelled.
         */
        @Serializable
        data object Cancelled : Reason

        /**
         * The update failed due to a technical error.
         * Each subtype provides a specific localized explanation of the failure.
         */
        @Serializable
        sealed interface Failed : Reason {
            /**
             * The explanation is a getter with no backing field, so it is never serialized; it is
             * rebuilt from the stored fields each time it is read, in whatever language is active
             * at that moment.
             */
            val explanation: LocalizableString

            /**
             * The update failed because there is not enough disk space available.
             *
             * @property required Number of bytes required.
             * @property available Number of bytes available.
             */
            @Serializable
            data class NotEnoughDiskSpace(val required: Long, val available: Long) : Failed {
                /**
                 * Byte counts are stored as raw numbers and turned into readable sizes only when
                 * the message is built.
                 */
                override val explanation: LocalizableString
                    get() = trl(
                        "Not enough space for tool download, required {{required}}, available {{available}}",
                        "required" to required.humanFileSize(2),
                        "available" to available.humanFileSize(2)
                    )
            }

            /**
             * A server error occurred while downloading the update.
             *
             * @property url The URL that was being downloaded from.
             * @property rawError The raw error message, shown as-is.
             */
            @Serializable
            data class ServerError(
                val url: String,
                val rawError: String
            ) : Failed {
                /**
                 * Only the template is translated; the url and rawError are inserted as
                 * placeholder values unchanged.
                 */
                override val explanation: LocalizableString
                    get() = trl("Downloading from {{url}} failed: {{reason}}", "url" to url, "reason" to rawError)
            }

            /**
             * The downloaded package failed verification.
             */
            @Serializable
            data object VerificationFailed : Failed {
                /**
                 * This object has no fields, so its serialized form is only the subtype name.
                 * Renaming or moving any Reason subtype changes that name, and previously stored
                 * records can then no longer be read.
                 */
                override val explanation: LocalizableString
                    get() = trl("Verification failed")
            }

            /**
             * The installation directory could not be selected.
             */
            @Serializable
            data object CannotSelectInstallationDirectory : Failed {
                override val explanation: LocalizableString
                    get() = trl("Cannot select installation directory")
            }

            /**
             * Failed to move files to the target directory.
             *
             * @property directory The target directory where files could not be moved.
             */
            @Serializable
            data class CannotMoveFiles(val directory: String) : Failed {
                /**
                 * The keys passed to trl must match the {{...}} names in the template exactly, or
                 * the placeholder is left unfilled.
                 */
                override val explanation: LocalizableString
                    get() = trl("Cannot move files to {{directory}}", "directory" to directory)
            }

            /**
             * Installation of the updated tool failed.
             *
             * @property appName The name of the application that failed to install.
             */
            @Serializable
            data class FailedToInstall(val appName: String) : Failed {
                override val explanation: LocalizableString
                    get() = trl("Failed to install {{appName}}", "appName" to appName)
            }

            /**
             * Failed to extract the downloaded package.
             */
            @Serializable
            data object FailedToExtractPackage : Failed {
                override val explanation: LocalizableString
                    get() = trl("Failed to extract package")
            }

            /**
             * Failed to create a temporary directory.
             *
             * @property error Optional error message with additional details.
             */
            @Serializable
            data class FailedToCreateTempDirectory(val error: String?) : Failed {
                /**
                 * A null error picks a template with no placeholder, so the message never ends in
                 * a dangling colon or the text "null".
                 */
                override val explanation: LocalizableString
                    get() = if (error != null) {
                        trl("Failed to create a temporary directory: {{error}}", "error" to error)
                    } else {
                        trl("Failed to create a temporary directory")
                    }
            }

            /**
             * Any other failure.
             *
             * @property rawError The raw error message, shown as-is without translation.
             */
            @Serializable
            data class Other(val rawError: String) : Failed {
                /**
                 * There is no template here, so rawError must make sense as a complete message on
                 * its own.
                 */
                override val explanation: LocalizableString
                    get() = notr(rawError)
            }
        }
    }
}
