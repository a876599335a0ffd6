/*
 * Two provider states; declaration order gives Loading ordinal 0, Ready ordinal 1.
 */
package com.jetbrains.toolbox.gateway.spaceport

enum class ProviderState {
    Loading,
    Ready
}
