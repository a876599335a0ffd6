/*
 * Errors raised when the RPC link to a remote environment fails, shown here for a failed
 * handshake. HandshakeFailed turns each kind of HandshakeResult.Failed into a plain message and a
 * localized message. When the environment has a Deployable feature, it also attaches a description
 * that offers a forced reconnect.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.rpc.model.HandshakeResult

sealed class RpcError: EnvironmentError() {

  class HandshakeFailed(
    private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
    val failedHandshake: HandshakeResult.Failed
  ) : RpcError() {

    /**
     * This when is an expression with no else branch, so adding another Failed subtype breaks
     * compilation until a branch is added both here and in localized.
     */
    override val message: String = when (failedHandshake) {
      is HandshakeResult.Error -> "Fatal error during handshake: ${failedHandshake.errorMessage}"
      is HandshakeResult.ClientFailure -> "Handshake failed: Toolbox Agent doesn't meet the requirements"
      is HandshakeResult.ServerFailure -> "Handshake failed: local Toolbox App doesn't meet the requirements"
      is HandshakeResult.UpdateNeeded -> "Handshake failed: update local Toolbox App to at least ${failedHandshake.minimalVersion.number}"
      is HandshakeResult.ServerWillUpdate -> "Handshake failed: Toolbox Agent doesn't meet the requirements but will self-update"
    }

    /**
     * Follows message, but builds the text through trl with named placeholders; the minimal
     * version number is converted to a string before it is substituted.
     */
    override val localized: LocalizableString = when (failedHandshake) {
      is HandshakeResult.Error -> trl("Fatal error during handshake: {{errorMessage}}",
        "errorMessage" to failedHandshake.errorMessage)
      is HandshakeResult.ClientFailure -> trl("Handshake failed: Toolbox Agent doesn't meet requirements")
      is HandshakeResult.ServerFailure -> trl("Handshake failed: local Toolbox App doesn't meet requirements")
      // Matched without "is", so ServerWillUpdate is compared as a single object value rather than
      // as a type.
      HandshakeResult.ServerWillUpdate -> trl("Handshake failed: Toolbox Agent doesn't meet the requirements but will self-update")
      is HandshakeResult.UpdateNeeded -> trl("Handshake failed: update local Toolbox App to at least {{version}}",
        "version" to failedHandshake.minimalVersion.number.toString())
    }

    /**
     * Computed once at construction; it stays null when no Deployable feature is present, and then
     * no fix is shown.
     */
    override val description: List<DescriptionTree>? = getForceDeployFix()

    private fun getForceDeployFix(): List<DescriptionTree>? {
      // Only the first Deployable feature is used, even if the list holds several.
      val deployableFeature = devEnvironmentFeatures.filterIsInstance<DevEnvironmentFeature.Deployable>().firstOrNull()
      return deployableFeature?.let {
        // This return leaves getForceDeployFix directly from inside the inline let block.
        return listOf(
          DescriptionTree.Text(trl("Problem might be resolved by reconnecting forcefully which will redeploy the agent and kill all running agents on remote side")),
          DescriptionTree.Action(trl("Force reconnect")) {
            // Redeploys with the flag set to true, which matches the text above warning that
            // running agents on the remote side are killed.
            deployableFeature.redeploy(true)
            true
          }
        )
      }
    }
  }
}
