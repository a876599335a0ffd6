/*
 * Exposes the Koin container and turns forwarded argument arrays into a CommandLineResult.
 */
package com.jetbrains.toolbox

import org.koin.core.Koin

interface ToolboxApplication {
    fun handleMessageFromSecondInstance(errorOutput: Boolean, arguments: Array<out String>): CommandLineResult
    val koin: Koin
}
