package com.jetbrains.toolbox.accounts

/**
 * What the app shows once a login completes.
 */
enum class AuthLandingAction {
    NONE,
    SHOW_WINDOW,
    SHOW_SNACKBAR,
}
