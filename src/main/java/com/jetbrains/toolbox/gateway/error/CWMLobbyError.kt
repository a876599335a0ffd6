/*
 * Models the failures of a Code With Me lobby request as a closed set of error cases, one data
 * class per kind of failure. Each case extends EnvironmentError and supplies a plain message plus
 * a localized text from trl, where every {{name}} placeholder in the template is paired with a
 * value passed alongside it. Some cases build both texts from their fields, while others take the
 * message from the caller and use a fixed localized text.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableStringEx
import com.jetbrains.toolbox.i18n.trl
import java.net.URL

/**
 * Because the class is sealed, every subclass is declared here, so a when over a CWMLobbyError can
 * cover all cases without an else branch.
 */
sealed class CWMLobbyError : EnvironmentError() {


    data class MalformedCWMRequest(override val message: String) : CWMLobbyError() {
        override val localized: LocalizableStringEx =
            trl("Code With Me lobby server didn't accept the request")
    }

    data class AuthenticationRequired(
        val url: URL,
    ) : CWMLobbyError() {
        override val message: String = "Code With Me: Not authenticated:\n$url"

        override val localized: LocalizableStringEx =
            trl("Code With Me: Not authenticated:\n{{url}}", "url" to url.toString())
    }

    data class SessionsLimitReached(val errorMessage: String?, val sessionLimit: Int?) : CWMLobbyError() {
        /**
         * Both texts pick their template from sessionLimit alone: with sessionLimit 5 the limit
         * appears as "(5)", and with null the sentence leaves out the count.
         */
        override val message: String =
            if (sessionLimit == null)
                "Code With Me: Maximum number of concurrent sessions is reached on lobby server, please try again later"
            else
                "Code With Me: Maximum number of concurrent sessions ($sessionLimit) is reached on lobby server, please try again later"

        override val localized: LocalizableStringEx =
            if (sessionLimit == null)
                trl("Code With Me: Maximum number of concurrent sessions is reached on lobby server, please try again later")
            else
                trl("Code With Me: Maximum number of concurrent sessions ({{sessionLimit}}) is reached on lobby server, please try again later", "sessionLimit" to sessionLimit.toString())
    }

    data class CodeWithMeUnavailable(val errorMessage: String?, val reason: String?, val learnMoreLink: String?) :
        CWMLobbyError() {
        override val message: String =
            "Code With Me unavailable"

        /**
         * The localized text includes errorMessage when it is non-null, while message stays the
         * fixed short text in every case.
         */
        override val localized: LocalizableStringEx =
            if (errorMessage == null)
                trl("Code With Me unavailable")
            else
                trl("Code With Me unavailable: {{reason}}", "reason" to errorMessage)
    }

    data class SessionNotFound(val sessionId: String) : CWMLobbyError() {
        override val message: String =
            "Code With Me session $sessionId not found"

        override val localized: LocalizableStringEx =
            trl("Code With Me session {{sessionId}} not found", "sessionId" to sessionId)
    }


    data class CWMInternalServerError(override val message: String) : CWMLobbyError() {
        override val localized: LocalizableStringEx =
            trl("Code With Me: Internal server error")
    }

    data class CWMError(override val message: String, override val cause: Throwable? = null) : CWMLobbyError() {

        /**
         * Wraps a throwable, using its message or a fixed fallback text when that message is null.
         */
        constructor(cause: Throwable) : this(cause.message ?: "Code With Me: Unknown error", cause)

        override val localized: LocalizableString = trl("Something went wrong during Code With Me session creation")

    }

}
