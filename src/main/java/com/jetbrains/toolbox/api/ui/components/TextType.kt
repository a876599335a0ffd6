package com.jetbrains.toolbox.api.ui.components

/**
 * Type of input accepted by a text field.
 */
enum class TextType {
    /**
     * General text field that accepts any kind of input.
     */
    General,

    /**
     * Text field that allows only integer numeric input, with optional minus sign at the beginning to negate the value.
     * It includes validation mechanisms to ensure the input conforms to a proper integer format.
     */
    Integer,

    /**
     * Text field that allows only floating-point input, with optional minus sign at the beginning to negate the value.
     * It includes validation mechanisms to ensure the input conforms to a proper float format.
     */
    Float,

    /**
     * Text field that obfuscates displayed input by replacing characters with a password-masking character.
     * Validation and input rules specific to passwords can be applied if necessary.
     */
    Password
}
