package com.jetbrains.toolbox.api.remoteDev

/**
 * What the user may do with an environment.
 */
enum class RemoteEnvironmentAbility {
    CAN_RENAME
}
