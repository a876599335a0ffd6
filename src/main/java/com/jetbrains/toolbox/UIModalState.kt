package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ToolBuild

/**
 * Being sealed, this covers every modal state, so a when over it needs no else branch.
 */
sealed interface UIModalState {

    /**
     * Non-modal state of the UI
     */
    data object Normal: UIModalState

    /**
     * Encapsulates the uncaught errors.
     */
    data class UnhandledError(var error: Throwable) : UIModalState {
        override fun toString(): String {
            return "UnhandledError(error=$error)"
        }
    }

    /**
     * Modal state with information about ongoing processes.
     */
    class Progress(var message: String? = null) : UIModalState {
        /**
         * With no message the text reads "Modal Action: null".
         */
        override fun toString(): String {
            return "Modal Action: $message"
        }
    }

    /**
     * Modal state holding information about licensing agreement for a specific tool.
     */
    class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement, val toolName: String) : UIModalState {
        override fun toString(): String {
            return "License Agreement for $toolName"
        }
    }

    /**
     * Modal state holding information about a specific feed item.
     */
    class FeedjetItem(val toolBuild: ToolBuild) : UIModalState {
        override fun toString(): String {
            return "Feedjet ${toolBuild.tool.applicationType.toString()} ${toolBuild.build.id.toString()}"
        }
    }

    /**
     * Modal state holding information about the configuration of an enterprise Toolbox login
     */
    class CandidateEnterpriseConfig(val configUrl: String,
                                    val cwmConnectionAfterJoin: Boolean = false): UIModalState {
        override fun toString(): String {
            // The flag only changes the label; configUrl appears in both texts.
            return if (cwmConnectionAfterJoin)
                "Enterprise Join And Code With Me Connection: $configUrl"
            else
                "Enterprise Join: $configUrl"
        }
    }
}
