/*
 * Backs the proxy form in one of two modes. Live mode writes each edit straight to the settings.
 * Transactional mode keeps edits in a draft that apply() writes only on save or before a
 * connection test. The password is kept apart from ProxySettings: it is read lazily through
 * settingsManager.proxyPassword and written off the UI thread. Every edit resets the connection
 * status to NotChecked, because an earlier test no longer matches the form.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The proxy settings. Live, each edit goes straight to the settings. Transactional (onboarding,
 * joining an organization), edits stay in a draft until save(); a connection test runs with the
 * draft in force, and reset() puts back the settings found at the start.
 */
internal class LocalProxySettingsViewModel(
    private val settingsManager: SettingsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope,
    private val isLiveMode: Boolean,
) : SettingsViewModel.Proxy.Transactional {

    // Each desktop the app runs on has a system proxy page that the app can open.
    private val systemProxySettingsAvailable = true

    /**
     * The proxy settings captured once, at construction; reset() returns to these.
     */
    private val original = settingsManager.settings.value.proxy
    /**
     * Null until loadPasswordOnce has read the stored password.
     */
    private var originalPassword: String? = null
    private val draft = MutableStateFlow(original)
    private val password = MutableStateFlow<String?>(null)
    private val status = MutableStateFlow<SettingsViewState.Proxy.ConnectionStatus>(SettingsViewState.Proxy.ConnectionStatus.NotChecked)

    /**
     * In live mode the settings are the source, and the draft's value is ignored. In transactional
     * mode the draft alone is shown.
     */
    private val proxy: StateFlow<ProxySettings> = if (isLiveMode) {
        combineStates(settingsManager.settings, draft) { settings, _ -> settings.proxy }
    } else {
        draft
    }

    override val state: StateFlow<SettingsViewState.Proxy> = combineStates(proxy, password, status) { proxy, password, status ->
        SettingsViewState.Proxy(
            availableTypes = SettingsViewState.Proxy.Type.entries.filter {
                // A System entry is kept if system settings can be opened or System is already
                // chosen. With the flag fixed at true, every type is listed.
                it != SettingsViewState.Proxy.Type.System || systemProxySettingsAvailable || proxy.type == ProxyType.System
            },
            type = proxy.type.toViewType(),
            configurationUrl = proxy.configurationUrl,
            host = proxy.host,
            port = if (proxy.port == 0) "" else proxy.port.toString(),
            username = proxy.auth.username,
            password = password,
            enabled = true,
            systemProxySettingsAvailable = systemProxySettingsAvailable,
            status = status,
        )
    }

    /**
     * Live edits go through updateSettings on the current settings. Transactional edits replace
     * the draft.
     */
    private fun edit(transform: (ProxySettings) -> ProxySettings) {
        status.value = SettingsViewState.Proxy.ConnectionStatus.NotChecked
        if (isLiveMode) {
            settingsManager.updateSettings { it.copy(proxy = transform(it.proxy)) }
        } else {
            draft.value = transform(draft.value)
        }
    }

    override fun onSectionExpand(generator: FusEnums.UIGenerator) {
        statisticsManager.logger.log(Fus.Counters.UI.selfSettings, FusEnums.UIAction.EXPAND_SECTION, generator)
    }

    override fun onProxyTypeChange(type: SettingsViewState.Proxy.Type) = edit { it.copy(type = type.toSettingsType()) }

    override fun onConfigurationUrlChange(url: String) = edit { it.copy(configurationUrl = url) }

    override fun onHostChange(host: String) = edit { it.copy(host = host) }

    /**
     * Anything that is not a port number (1..65535) is stored as 0, shown as an empty field.
     */
    override fun onPortChange(port: String) = edit { it.copy(port = port.toIntOrNull()?.takeIf { p -> p in 1..65535 } ?: 0) }

    override fun onUsernameChange(username: String) = edit { it.copy(auth = it.auth.copy(username = username)) }

    /**
     * In transactional mode the password is only held in memory until apply() writes it.
     */
    override fun onPasswordChange(password: String) {
        status.value = SettingsViewState.Proxy.ConnectionStatus.NotChecked
        this.password.value = password
        if (isLiveMode) {
            coroutineScope.launch(Dispatchers.IO) { settingsManager.proxyPassword = password }
        }
    }

    override fun openSystemProxySettings() {
        osIntegrationManager.openSystemProxySettings()
    }

    /**
     * The password lives in the keychain: it is read once, off the UI thread, when the field shows.
     */
    override fun loadPasswordOnce() {
        // Skips the read when a password is already loaded or has been typed.
        if (password.value != null) return
        coroutineScope.launch(Dispatchers.IO) {
            val stored = settingsManager.proxyPassword
            originalPassword = stored
            // compareAndSet keeps a password the user typed while the read was running, though
            // originalPassword still records the stored one.
            password.compareAndSet(null, stored)
        }
    }

    /**
     * In transactional mode the draft is written to the settings first, so the test runs with it;
     * reset() undoes this.
     */
    override suspend fun <T> testConnection(block: suspend () -> T): T {
        if (!isLiveMode) apply()
        status.value = SettingsViewState.Proxy.ConnectionStatus.Connecting
        return try {
            // Valid only when block returns without throwing.
            block().also { status.value = SettingsViewState.Proxy.ConnectionStatus.Valid }
        } catch (e: CancellationException) {
            // Cancellation is not a failed test, so the status goes back to NotChecked and the
            // exception is rethrown.
            status.value = SettingsViewState.Proxy.ConnectionStatus.NotChecked
            throw e
        } catch (e: Exception) {
            // The exception's message becomes the reason, e.g. "Connection failed: timeout";
            // without a message the plain text is used.
            status.value = SettingsViewState.Proxy.ConnectionStatus.Failure(
                e.message?.let { trl("Connection failed: {{reason}}", "reason" to it) } ?: trl("Connection failed")
            )
            throw e
        }
    }

    /**
     * The draft is read before updateSettings runs. The password is written only if it was loaded
     * or typed.
     */
    private suspend fun apply() {
        val draftProxy = draft.value
        settingsManager.updateSettings { it.copy(proxy = draftProxy) }
        password.value?.let { withContext(Dispatchers.IO) { settingsManager.proxyPassword = it } }
    }

    /**
     * A no-op in live mode. waitSaveToFinish blocks the calling thread until both writes are done.
     */
    override fun save(waitSaveToFinish: Boolean) {
        if (isLiveMode) return
        if (waitSaveToFinish) runBlocking { apply() } else coroutineScope.launch { apply() }
    }

    /**
     * In transactional mode the original settings are written back as well, since a connection
     * test may already have applied the draft. The password is restored only if it was loaded.
     */
    override fun reset() {
        draft.value = original
        password.value = originalPassword
        status.value = SettingsViewState.Proxy.ConnectionStatus.NotChecked
        if (!isLiveMode) {
            settingsManager.updateSettings { it.copy(proxy = original) }
            originalPassword?.let { coroutineScope.launch(Dispatchers.IO) { settingsManager.proxyPassword = it } }
        }
    }

    private fun ProxyType.toViewType(): SettingsViewState.Proxy.Type = when (this) {
        ProxyType.Disabled -> SettingsViewState.Proxy.Type.Disabled
        ProxyType.System -> SettingsViewState.Proxy.Type.System
        ProxyType.Automatic -> SettingsViewState.Proxy.Type.Automatic
        ProxyType.HTTP -> SettingsViewState.Proxy.Type.HTTP
        ProxyType.SOCKS -> SettingsViewState.Proxy.Type.SOCKS
    }

    private fun SettingsViewState.Proxy.Type.toSettingsType(): ProxyType = when (this) {
        SettingsViewState.Proxy.Type.Disabled -> ProxyType.Disabled
        SettingsViewState.Proxy.Type.System -> ProxyType.System
        SettingsViewState.Proxy.Type.Automatic -> ProxyType.Automatic
        SettingsViewState.Proxy.Type.HTTP -> ProxyType.HTTP
        SettingsViewState.Proxy.Type.SOCKS -> ProxyType.SOCKS
    }
}
