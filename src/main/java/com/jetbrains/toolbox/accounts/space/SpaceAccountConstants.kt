package com.jetbrains.toolbox.accounts.space

/**
 * Declares no members; as an object it has exactly one instance.
 */
internal object SpaceAccountConstants
