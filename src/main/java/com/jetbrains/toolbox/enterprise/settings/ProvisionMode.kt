package com.jetbrains.toolbox.enterprise.settings

/**
 * How an organisation provisions a VM option: added or removed once (the user may change it
 * afterwards) or permanently (re-applied whenever it differs).
 */
enum class ProvisionMode(val isForced: Boolean) {
    ADD_ONCE(false),
    ADD_PERMANENTLY(true),
    REMOVE_ONCE(false),
    REMOVE_PERMANENTLY(true),
    UNKNOWN(false),
}
