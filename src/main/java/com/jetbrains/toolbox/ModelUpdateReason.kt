package com.jetbrains.toolbox

/** Why the tool list is refreshed. */
enum class ModelUpdateReason {
    USER_REQUEST,
    SCHEDULED_UPDATE,
    WINDOW_SHOWN,
    LOGGED_IN,
    LOGGED_OUT,
    TWO_FACTOR_AUTH_NEEDED,
    CONFIG_CHANGED,
}
