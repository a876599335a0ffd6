/*
 * Backs the advanced settings section: each UI callback rewrites one field through
 * SettingsManager's update helpers, and the exposed state is rebuilt from the settings flow
 * combined with a locally held additional-header value. That header value is kept apart from the
 * settings flow. It starts as null, is loaded at most once by loadAdditionalHeaderOnce, and each
 * edit updates the local flow at once and then persists the value under a mutex in the app scope's
 * context. A logging-level change goes to the logging provider directly as well as into the
 * persisted settings.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.openssh.CommonOpenSshPathsProvider
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.openssh.SshExecutableValidator
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateAdvancedSettings
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.tinylog.Level

class LocalAdvancedSettingsViewModel(
	private val settingsManager: SettingsManager,
	private val statisticsManager: StatisticsManager,
	private val loggingProvider: ToolboxLoggingProvider,
	commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
	private val sshExecutableValidator: SshExecutableValidator,
	private val uiCoroutineScope: CoroutineScope,
	private val appCoroutineScope: CoroutineScope,
) : SettingsViewModel.Advanced {
	
	/**
	 * Serializes writes of apiKeyHeaderValue, so overlapping edits reach settingsManager one at a
	 * time.
	 */
	private val additionalHeaderValueMutex = Mutex()
	/**
	 * Null means the value has not been loaded yet; loadAdditionalHeaderOnce fills it only while
	 * it is still null, and edits overwrite it.
	 */
	private val additionalHeaderValue = MutableStateFlow<String?>(null)
	
	/**
	 * loggingLevel is read from loggingProvider only when one of the two sources emits, so it is
	 * not observed on its own. sshExecutableLocations stays null unless settings.internal.gateway
	 * is true.
	 */
	override val state: StateFlow<SettingsViewState.Advanced> =
		settingsManager.settings
			.combineStates(additionalHeaderValue) { settings, apiKeyHeaderValue ->
				SettingsViewState.Advanced(
					showInstalledBuild = settings.advanced.showInstalledBuild,
					allowPatches = settings.advanced.allowPatches,
					submitExceptionsAutomatically = settings.advanced.submitExceptionsAutomatically,
					additionalHeaderName = settings.advanced.apiKeyHeader,
					additionalHeaderValue = apiKeyHeaderValue,
					loggingLevel = loggingProvider.level,
					availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
					graphicsApi = settings.internal.graphicsApi,
					httpLoggingVerbosity = settings.advanced.httpLoggingVerbosity,
					availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity,
					userSelectedSshExecutable = settings.advanced.userSelectedSshExecutable,
					sshExecutableLocations = commonOpenSshPathsProvider.paths.takeIf { settings.internal.gateway }
				)
			}
	
	override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
		statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
			action = FusEnums.UIAction.EXPAND_SECTION
			generator = eventGenerator
			section = FusEnums.SelfSettingsSection.ADVANCED
		}
	}
	
	override fun onShowInstalledBuildChange(value: Boolean) {
		settingsManager.updateAdvancedSettings {
			it.copy(
				showInstalledBuild = value
			)
		}
	}
	
	override fun onAllowPatchesChange(value: Boolean) {
		settingsManager.updateAdvancedSettings {
			it.copy(
				allowPatches = value
			)
		}
	}
	
	override fun onSubmitExceptionsAutomaticallyChange(value: Boolean) {
		settingsManager.updateAdvancedSettings {
			it.copy(
				submitExceptionsAutomatically = value
			)
		}
	}
	
	override fun onAdditionalHeaderNameChange(value: String) {
		settingsManager.updateAdvancedSettings { it.copy(apiKeyHeader = value) }
	}
	
	override fun onAdditionalHeaderValueChange(value: String) {
		// The local flow is set before persisting, so the state shows the typed text even while
		// the write is waiting on the mutex.
		uiCoroutineScope.launch {
			additionalHeaderValue.value = value
			updateAdditionalHeaderValue(value)
		}
	}
	
	private suspend fun updateAdditionalHeaderValue(value: String) {
		additionalHeaderValueMutex.withLock {
			// The assignment runs with the app scope's context, including its dispatcher, rather
			// than the UI scope's context.
			withContext(appCoroutineScope.coroutineContext) {
				settingsManager.apiKeyHeaderValue = value
			}
		}
	}
	
	override fun onGraphicsApiChange(value: GraphicsApi) {
		settingsManager.updateInternalSettings {
			it.copy(
				graphicsApi = value
			)
		}
	}
	
	override fun onLoggingLevelChange(value: Level) {
		loggingProvider.level = value
		settingsManager.updateAdvancedSettings {
			it.copy(
				logLevel = when {
					// For example, if Build.defaultLogLevel is "info" and value is INFO, "INFO"
					// matches when case is ignored, so null is stored. A value of DEBUG is stored
					// as "DEBUG".
					value.toString().equals(Build.defaultLogLevel, ignoreCase = true) -> null // no need to override the default value
					else -> value.toString()
				}
			)
		}
	}
	
	override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) {
		settingsManager.updateAdvancedSettings {
			it.copy(
				httpLoggingVerbosity = value
			)
		}
	}
	
	override fun onSshExecutableChange(value: SshExecutable?) {
		settingsManager.updateAdvancedSettings {
			it.copy(userSelectedSshExecutable = value)
		}
	}
	
	/**
	 * Returns whether the path passed validation; on failure the settings are left unchanged.
	 */
	override fun onCustomSshExecutablePathChange(value: String): Boolean =
		when (val res = sshExecutableValidator.validate(value)) {
			is SshExecutableValidator.Result.Success -> {
				settingsManager.updateAdvancedSettings {
					// The typed path serves as both the location and the name of the executable,
					// and the type and version come from the validator.
					it.copy(
						userSelectedSshExecutable = SshExecutable(
							type = res.clientType,
							version = res.version,
							location = value,
							name = value
						)
					)
				}
				true
			}
			is SshExecutableValidator.Result.Failure -> false
		}
	
	override fun loadAdditionalHeaderOnce() {
		appCoroutineScope.launch {
			// Skips loading once a value exists, whether it was loaded earlier or typed by the
			// user.
			if (additionalHeaderValue.value == null) {
				val loadedValue = when {
					// With no header name configured, an empty string is used and the stored
					// header value is not read.
					state.value.additionalHeaderName.isNullOrEmpty() -> ""
					else -> settingsManager.apiKeyHeaderValue
				}
				// compareAndSet keeps an edit made meanwhile through onAdditionalHeaderValueChange
				// from being overwritten by the loaded value.
				additionalHeaderValue.compareAndSet(null, loadedValue)
			}
		}
	}
}
