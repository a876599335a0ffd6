package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * Represents the output of a field validation check.
 *
 * Use [Valid] if the field value passed the validation successfully
 * or use [Invalid] if the field value encountered an issue with a relevant error message
 * to display to the user.
 */
public sealed class ValidationResult {
    /** True if the value passed the validation, otherwise false. */
    public val valid: Boolean
        get() = this is Valid

    /** Error message to display to the user for invalid values. */
    public val errorMessage: LocalizableString?
        get() = (this as? Invalid)?.message

    /**
     * Successful validation.
     */
    public object Valid : ValidationResult()

    /**
     * Invalid value and the corresponding error [message] to display to the user.
     */
    public class Invalid(
        public val message: LocalizableString
    ) : ValidationResult() {
        /**
         * Two Invalid results are equal when their messages are equal, so re-running a failing
         * check gives a result equal to the last one.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // A null or non-Invalid argument fails here, so the cast below never throws.
            if (javaClass != other?.javaClass) return false
            other as Invalid
            return message == other.message
        }

        /**
         * Uses the message alone to stay consistent with equals.
         */
        override fun hashCode(): Int = message.hashCode()
    }
}
