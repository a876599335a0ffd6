package com.jetbrains.toolbox.api.localization

/**
 * A text to show to the user, translated into the UI language when it is shown.
 */
interface LocalizableString
