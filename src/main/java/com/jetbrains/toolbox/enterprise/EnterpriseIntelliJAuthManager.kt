/*
 * Handles an IntelliJ authorization request that arrives as a command.
 */
package com.jetbrains.toolbox.enterprise

interface EnterpriseIntelliJAuthManager {
  suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest)
}
