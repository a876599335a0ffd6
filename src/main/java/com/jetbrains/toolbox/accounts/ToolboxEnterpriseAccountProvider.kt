package com.jetbrains.toolbox.accounts

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

/**
 * Account provider specialized for Toolbox Enterprise.
 */
interface ToolboxEnterpriseAccountProvider : AccountProvider<ToolboxEnterpriseAccount> {
  /**
   * The currently selected account.
   */
  val activeAccount: StateFlow<ToolboxEnterpriseAccount?>

  /**
   * Awaiting this only signals completion; it carries no value.
   */
  val accountLoaded: Deferred<Unit>

  /**
   * Initiates login process.
   * @param action an optional followup action
   */
  fun initiateLogin(config: TbeMachineConfig, action: AuthLandingAction? = null): String

  /** Signs in on [tbeServerUrl] with a token handed over by the app (on its agent). */
  suspend fun handleCredentials(tbeServerUrl: String, authorization: AuthToken)
}
