/*
 * Returns the logical inverse of a flag from a suspending context.
 */
package com.jetbrains.toolbox.entry

internal suspend fun negateFlag(flag: Boolean) = !flag
