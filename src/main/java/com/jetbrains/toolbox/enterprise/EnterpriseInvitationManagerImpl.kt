/*
 * Turns enterprise invitation links into a prompt, then downloads and cross-checks the enterprise
 * config they point to. A toolbox URI carrying a config URL becomes a candidate-config modal
 * state, unless an enterprise config is already active, in which case an error snackbar names its
 * company. readAndValidate downloads the suggested machine config with certificate prompts briefly
 * enabled. It then downloads the config again from the server that config names, and accepts it
 * only if the server URL and trust store match. done returns the UI from the candidate modal to
 * normal, and every failure is logged, reported through notifications and returned as null.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.UntrustedCertificateHandler

import java.net.URI

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first

import org.tinylog.kotlin.Logger

@Suppress("OPT_IN_USAGE") class EnterpriseInvitationManagerImpl(
    private val enterpriseConfig: EnterpriseConfigManager,
    private val enterpriseMachineConfigDownloader: EnterpriseMachineConfigDownloader,
    private val notifications: Notifications,
    private val untrustedCertificateHandler: UntrustedCertificateHandler,
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager,
    private val snackbarManager: SnackbarManager,
    private val i18n: I18n,
) : EnterpriseInvitationManager {

  /**
   * Matches only URIs whose host is "toolbox" and whose path begins with /enterprise/config; the
   * query is not checked here.
   */
  override fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path.startsWith("/enterprise/config")

  override suspend fun handle(uri: URI) {
    // Only one enterprise config may be active, so a second invitation is refused; the window is
    // brought up before the snackbar is shown.
    val existingConfig = enterpriseConfig.config.value
    if (existingConfig != null) {
      windowManager.showWindow()
      val info = snackbarManager.enterpriseOrgJoinError(existingConfig.machineConfig.companyName)
      snackbarManager.showSnackbar(info)
      return
    }

    val query = uri.parseQuery()
    // A link without a url query parameter is dropped silently, with no message to the user.
    val configURL = query.get("url") ?: return

    handleMachineConfigUrl(configURL)
  }

  override suspend fun handleMachineConfigUrl(machineConfigUrl: String) {
    Logger.info("Asking user permission to accept the candidate user enterprise config")
    // Moves to the candidate modal only from Normal; if another modal is open, the request is
    // discarded rather than replacing it.
    uiGlobalState.updateState { currentState ->
      if (currentState is UIModalState.Normal) {
        UIModalState.CandidateEnterpriseConfig(machineConfigUrl)
      }
      else {
        currentState
      }
    }
  }

  override suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    val initialConfig = readConfigAfterWaitingForCertificate(configURL) ?: return null
    val validatedConfig = readWithCertificatesValidation(initialConfig) ?: return null

    // The invitation's config is accepted only if its own server serves a config with the same
    // server URL and trust store; any difference shows an error and yields null.
    if (validatedConfig.config.tbeServerUrl == initialConfig.config.tbeServerUrl
        && validatedConfig.config.httpsTrustStore == initialConfig.config.httpsTrustStore) {
      return validatedConfig
    }
    else {
      Logger.info { "The initial config was ${initialConfig.config}, but own server config has different URL: ${validatedConfig.config}. Request is ignored" }
      val s = i18n.tr("Inconsistent {{ideServicesName}} login request, it cannot be accepted",
                      "ideServicesName" to "JetBrains IDE Services")
      notifications.showErrorMessage(s)
      return null
    }
  }

  private suspend fun readConfigAfterWaitingForCertificate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    // Prompts stay enabled only for the first read; the finally block switches them off even if
    // read throws or the coroutine is cancelled.
    untrustedCertificateHandler.certificatePromptsEnabled = true
    val suggestion = try {
      read(configURL)
    }
    finally {
      untrustedCertificateHandler.certificatePromptsEnabled = false
    }
    if (suggestion != null) {
      return suggestion
    }

    // Wait until the pending certificate prompts are answered, then try reading once more
    return withTimeoutOrNull(30_000L) {
      // If no empty prompt list is emitted within 30000 ms, withTimeoutOrNull gives null and no
      // second read happens; the retry itself runs with prompts disabled.
      untrustedCertificateHandler.pendingUntrustedCertificatePrompts
        .dropWhile { it.isNotEmpty() }
        .first()
      read(configURL)
    }
  }

  private suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
    Logger.info("Processing the candidate solid enterprise config from url $configURL")

    val configURLAsURI = configURL.toUriOrNull()
    if (configURLAsURI == null) {
      Logger.info("Can't download config from $configURL: not an URI")
      return null
    }

    if (configURLAsURI.scheme == "http" && configURLAsURI.host != "localhost") {
      Logger.info("http:// URLs are unsupported, please use HTTPS")
      return null
    }

    // Both failure results log and show a localized error and give null; only Success produces a
    // suggestion.
    return when (val downloadResult = enterpriseMachineConfigDownloader.downloadMachineConfig(configURL)) {
      is EnterpriseMachineConfigDownloader.Result.NetworkError -> {
        Logger.warn("Unable to download enterprise config from $configURL")
        val s = i18n.tr("Cannot download the configuration file")
        notifications.showErrorMessage(s)
        null
      }

      is EnterpriseMachineConfigDownloader.Result.ParsingError -> {
        Logger.error("Unable to parse enterprise config from $configURL")
        val s = i18n.tr("Cannot parse the configuration file")
        notifications.showErrorMessage(s)
        null
      }

      is EnterpriseMachineConfigDownloader.Result.Success -> {
        ToolboxEnterpriseMachineConfigSuggestion(downloadResult.config)
      }
    }
  }

  private suspend fun readWithCertificatesValidation(suggestion: ToolboxEnterpriseMachineConfigSuggestion): ToolboxEnterpriseMachineConfigSuggestion? {
    val tbeMachineConfig = suggestion.config

    Logger.info("Validating server certificates for enterprise config from url $tbeMachineConfig")

    // trimEnd removes every trailing slash, so a server URL ending in "/" or "//" still gets
    // exactly one slash before api/machine-config.
    val configURL = tbeMachineConfig.tbeServerUrl.trimEnd('/') + "/api/machine-config"
    // This second download runs with certificate prompts disabled, unlike the first read.
    return when (val downloadResult = enterpriseMachineConfigDownloader.downloadMachineConfig(configURL)) {
      is EnterpriseMachineConfigDownloader.Result.NetworkError -> {
        Logger.error("Unable to download JetBrains IDE Services config from the URL with service ${tbeMachineConfig.tbeServerUrl}")
        val s = i18n.tr("Cannot download the {{ideServicesName}} configuration from {{serverAddress}}",
                        "ideServicesName" to "JetBrains IDE Services",
                        "serverAddress" to tbeMachineConfig.tbeServerUrl)
        notifications.showErrorMessage(s)
        null
      }

      is EnterpriseMachineConfigDownloader.Result.ParsingError -> {
        Logger.error("Unable to parse enterprise config from ${tbeMachineConfig.tbeServerUrl}")
        val s = i18n.tr("Cannot parse the configuration file")
        notifications.showErrorMessage(s)
        null
      }

      is EnterpriseMachineConfigDownloader.Result.Success -> {
        ToolboxEnterpriseMachineConfigSuggestion(downloadResult.config)
      }
    }
  }

  /**
   * Clears only the candidate modal; any other state is kept, so a repeated call, or a call after
   * another modal took over, changes nothing.
   */
  override fun done() {
    uiGlobalState.updateState { currentState ->
      if (currentState is UIModalState.CandidateEnterpriseConfig) UIModalState.Normal else currentState
    }
  }
}
