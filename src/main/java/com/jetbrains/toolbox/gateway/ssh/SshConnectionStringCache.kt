package com.jetbrains.toolbox.gateway.ssh

/**
 * Renaming this changes which cache entries are addressed.
 */
private const val KEY = "CONNECTION_STRINGS_CACHE"
