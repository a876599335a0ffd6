/*
 * Creates, removes and stores the SSH environments. Saved endpoints are decoded from the plugin
 * settings at construction. New environments are added, optionally after a connection check, and
 * every change writes the list back as JSON. Separately, hints are built from imported OpenSSH and
 * IntelliJ configurations, with rejected ones dropped, and a collector started at load passes on
 * only those that no environment already covers. The provider also supplies the new-environment
 * page, a settings page for the timeout and config path, an action to open the config file, and
 * custom-link handling that adds an environment and opens its page.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.core.util.filterNotLoading
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshConnectionValidator
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.api.ui.components.runValidations
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.gateway.ProjectStub
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.presentation.defaultPresentableName
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ToolPathRegisterService
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.hints.EnvironmentHintService
import com.jetbrains.toolbox.gateway.ssh.autocompletion.SshCacheAutocompletionProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsCache
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.hints.RejectedHintsCache
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import com.jetbrains.toolbox.i18n.trl
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Prefix of the per-environment auto-connect keys. asEnvSpecific appends the id to it.
 */
private const val AUTO_CONNECT_KEY = "TBX_AUTO_CONNECT"

/**
 * This class is responsible for creating and managing the environments lifecycle.
 */
class SshRemoteProvider(
    val pluginScope: CoroutineScope,
    private val settingsStore: PluginSettingsStore,
    serviceLocator: ServiceLocator
) : AbstractRemoteProvider("SSH") {

    /**
     * ignoreUnknownKeys and isLenient let stored JSON with extra or loosely formatted fields still
     * decode. The same instance is shared with the caches below.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        prettyPrint = true
    }

    private val serviceLocator: ServiceLocator
    /**
     * Starts as an empty loaded list, so the hint collector and the UI have a value before saved
     * environments replace it.
     */
    override val environments = MutableStateFlow<LoadableState<List<SshRemoteEnvironment>>>(LoadableState.Value(listOf()))
    /**
     * Milliseconds. refreshTimeout overwrites it from settings during init.
     */
    private var myTimeout: Long = 10_000
    private val sshConnectionValidator = serviceLocator.getService(SshConnectionValidator::class.java)

    // Caching
    private val connectionStringCache = SshConnectionStringCache(settingsStore, json)

    private val openSshImportedConfigsProviderFactory = serviceLocator.getService(OpenSshImportedConfigsProviderFactory::class.java)
    private val sshCacheAutocompletionProvider = SshCacheAutocompletionProvider(connectionStringCache)

    // UI
    private val toolboxUi = serviceLocator.getService(ToolboxUi::class.java)
    private val environmentUiPageManager = serviceLocator.getService(EnvironmentUiPageManager::class.java)
    private val fileSystem = serviceLocator.getService(FileSystem::class.java)

    // Environment hints
    private val rejectedHintsCache = RejectedHintsCache(settingsStore, json)
    private val environmentHintService = serviceLocator.getService(EnvironmentHintService::class.java)

    // IntelliJ Import
    private val intellijImportProvider = serviceLocator.getService(ImportedSshConfigProvider::class.java)

    // IDE paths
    private val idePathRegisterService = serviceLocator.getService(ToolPathRegisterService::class.java)
    private val clientHelper = serviceLocator.getService(ClientHelper::class.java)
    private val dialogService = serviceLocator.getService(DialogService::class.java)
    private val i18n = serviceLocator.getService(LocalizableStringFactory::class.java)
    private val idePathsCache = IdePathsCache(settingsStore, json)
    private val idePathService = IdePathsService(idePathsCache, idePathRegisterService, pluginScope)
    /**
     * Every hint built by refreshHints, after rejected ones are dropped but before filtering
     * against environments. The collector started in loadEnvironments consumes it.
     */
    private val currentHintsAll = MutableStateFlow<List<EnvironmentHint>>(emptyList())

    /**
     * The one source of the ssh config path, used for hints, for the alias check when caching
     * input, and by the settings page.
     */
    private val sshConfigPathProvider = SshConfigPathProvider(settingsStore)
    private val localDesktopManager = serviceLocator.getService(LocalDesktopManager::class.java)

    override val isSingleEnvironment: Boolean = false

    /**
     * This block runs before the properties declared below it (svgIcon, newEnvironmentPage) are
     * initialized, so nothing called here may touch them. The timeout is read first, then
     * environments are loaded (their init reads auto-connect flags), then hints fill
     * currentHintsAll.
     */
    init {
        this.serviceLocator = serviceLocator
        refreshTimeout()
        loadEnvironments()
        refreshHints()
    }

    companion object {
        private const val timeoutSettingName = "timeoutSeconds"
        private const val environmentsJsonSettingName = "envsJson"

        /**
         * Only a NumberFormatException marks the text invalid; any other exception propagates.
         * Example: "12" is valid, while "abc" and "" are invalid because toInt throws on both.
         */
        private inline fun validateIntField(
            text: String,
            parser: (String) -> Unit
        ): ValidationResult {
            try {
                parser(text)
            } catch (ex: NumberFormatException) {
                return ValidationResult.Invalid(trl("Invalid number"))
            }
            return ValidationResult.Valid
        }

        /**
         * Throws IllegalStateException with the path when the resource is absent.
         */
        private fun loadResource(path: String) = SshRemoteProvider::class.java.getResource(path)?.readBytes()
            ?: error("SSH: failed to load $path resource")
        /**
         * Every access reads the resource again.
         */
        val icon: ByteArray get() = loadResource("/ssh-logo.svg")

    }

    /**
     * Example: prefix "TBX_AUTO_CONNECT" and id "dev@h:22" give "TBX_AUTO_CONNECT_ENVdev@h:22".
     */
    private fun asEnvSpecific(prefix: String, id: String): String {
        return prefix + "_ENV" + id
    }

    /**
     * Set autoConnect value
     */
    fun setAutoConnect(devEnvironmentId: String, autoConnect: Boolean) {
        // Stored as the text "true" or "false".
        settingsStore[asEnvSpecific(AUTO_CONNECT_KEY, devEnvironmentId)] = autoConnect.toString()
    }

    fun getAutoConnect(devEnvironmentId: String): Boolean {
        // A missing key gives false, and toBoolean is true only for "true" in any letter case.
        return settingsStore[asEnvSpecific(AUTO_CONNECT_KEY, devEnvironmentId)]?.toBoolean() ?: false
    }

    fun getTimeoutMillis() = myTimeout
    private fun refreshTimeout() {
        // Example: "30" gives 30 000 ms. A missing or non-integer value falls back to 10 s.
        // Multiplying by 1000L keeps the product a Long.
        val timeoutSeconds = settingsStore[timeoutSettingName]?.toIntOrNull() ?: 10
        myTimeout = timeoutSeconds * 1000L
    }

    override fun close() {
        // Clears only the in-memory list; the stored JSON is left as it was.
        environments.value = LoadableState.Value(listOf())
    }

    override fun setVisible(visibilityState: ProviderVisibilityState) {
        pluginScope.launch(Dispatchers.IO) {
        }
        Logger.debug("Visibility changed $visibilityState")
    }

    private fun loadEnvironments() {
        // A missing key leaves envs null and the initial empty list in place. distinctBy keeps the
        // first of several endpoints with the same user@host:port id.
        val envs = settingsStore[environmentsJsonSettingName]
            ?.let { json.decodeFromString(SshPluginSettingsStore.serializer(), it) }
            ?.remotes
            ?.map { SshRemoteEnvironment(this, it, i18n) }?.distinctBy { it.id }

        if (envs != null)
            environments.value = LoadableState.Value(envs)

        pluginScope.launch {
            // Re-evaluates whenever either the environment list or the hints change. Environments
            // with no matching hint are cleared, so stale hints disappear. Hints whose environment
            // id is unknown are ignored; hints with a null environment id are kept while no
            // environment has their name, so an accepted hint is not offered again.
            environments
                .filterNotLoading()
                .combine(currentHintsAll) { envs, hints ->
                    val envIds = envs.mapTo(mutableSetOf()) { it.id }
                    val names = envs.mapTo(mutableSetOf()) { it.name }
                    environmentHintService.setEnvironmentHints(hints.filter { if (it.environmentId == null) it.name !in names else it.environmentId in envIds })
                }.collect()
        }
    }

    /**
     * Any failure while loading the icon falls back to an empty byte array, so the constructor
     * does not fail over the icon.
     */
    private var svgIconBytes: ByteArray = try {
        icon
    } catch (e: Throwable) {
        ByteArray(0)
    }

    override val svgIcon: SvgIcon = SvgIcon(svgIconBytes, SvgIcon.IconType.Masked)

    override val noEnvironmentsSvgIcon: SvgIcon = svgIcon

    override val noEnvironmentsDescription: String = "Establish an SSH connection to your remote machine"

    override val canCreateNewEnvironments: Boolean = true

    /**
     * Runs on the Default dispatcher and returns the Job. onStart runs first, and onEnd receives
     * the new environment's id together with the error, or null on success.
     */
    private fun createEnvironment(
        singleInputValue: String,
        endpoint: Endpoint,
        onStart: () -> Unit,
        onEnd: (String, EnvironmentError?) -> Unit,
        withValidation: Boolean = true
    ) = pluginScope.launch(Dispatchers.Default) {
        onStart()

        // Constructing the environment runs its init, which may already schedule an auto-connect
        // if a flag for this id is stored.
        val env = SshRemoteEnvironment(this@SshRemoteProvider, endpoint, i18n)
        val error = addEnvironment(environment = env, singleInputValue, endpoint, withValidation)
        if (error == null) {
            onEnd(env.id, null)
        } else {
            onEnd(env.id, error)
        }
    }

    /**
     * Returns null once the environment is added and saved, or the connection error that stopped
     * it. Nothing is cached or added when validation fails.
     */
    private suspend fun addEnvironment(
        environment: SshRemoteEnvironment,
        singleInputValue: String?,
        endpoint: Endpoint,
        withValidation: Boolean
    ): EnvironmentError? {
        if (withValidation) {
            // The validator gets a copy carrying the current timeout, so a slow host fails after
            // the configured seconds.
            val timeoutEndpoint = endpoint.copy(connectionTimeoutMillis = getTimeoutMillis())

            try {
                val errors =
                    sshConnectionValidator.validate(
                        with(SshRemoteEnvironment) { endpoint.toUsernameHostPortString() },
                        timeoutEndpoint
                    )
                if (errors.isNotEmpty()) {
                    Logger.warn("Failed to add SSH environment: Connection validation failed")
                    return ConnectionError.fromSshValidationFailure(errors)
                }
            } catch (ex: ConnectionError) {
                // A ConnectionError thrown by the validator is returned like a reported failure,
                // so callers see both the same way.
                return ex
            }
        }

        // Don't cache values that are aliases from the SSH config
        singleInputValue?.let {
            // Reads the ssh config file on every call and collects the aliases of all its imported
            // configs. Example: input "myhost" that is a Host alias there is not cached.
            val aliases = openSshImportedConfigsProviderFactory.create(sshConfigPathProvider.configPath).getImportedSshConfigs().flatMap { it.configs().map { it.alias() } }
            if (!aliases.contains(singleInputValue)) {
                connectionStringCache.add(singleInputValue, endpoint)
                // Update for autocompletion
                this.newEnvironmentPage.recalculateItems()
            }
        }

        // The new environment goes to the front, so the list runs newest first.
        environments.value = environments.value.useValue(listOf(environment)) { envs ->
            listOf(environment) + envs
        }
        LoadableState.Value(listOf(environment) + environments.value)
        // Saves the list and rebuilds hints, so a hint with the new environment's name is filtered
        // out.
        refreshEnvironments()

        return null
    }

    /**
     * Does nothing when the list is not loaded or has no environment with this id. The page
     * request and the window side effect run concurrently while the list is saved, and the
     * coroutine ends once the request finishes.
     */
    private fun openEnvironmentPage(environmentId: String) = pluginScope.launch(Dispatchers.Default) {
        environments.value.takeIfValue()?.value?.firstOrNull { it.id == environmentId }?.let { env ->
            val requestInvocation = async { openEnvironmentRequest(this@SshRemoteProvider, env) }
            launch { openEnvironmentSideEffect(env) }
            refreshEnvironments()
            requestInvocation.await()
        }
    }

    /**
     * Receives createEnvironment and refreshHints as function references, so adding an environment
     * from the page goes through this provider.
     */
    private val newEnvironmentPage = SshNewEnvPage(
            this.toolboxUi,
            svgIcon,
            this.sshCacheAutocompletionProvider,
            this.openSshImportedConfigsProviderFactory,
            this.intellijImportProvider,
            this.sshConfigPathProvider,
            this.idePathService,
            this.json,
            ::createEnvironment
        , ::refreshHints
            , this.fileSystem
        , this.pluginScope
        ,this.i18n
    )

    /**
     * Every access recalculates the page items, so autocompletion includes strings cached since
     * the last visit.
     */
    override val newEnvironmentUiPage: UiPage get() {
        newEnvironmentPage.recalculateItems()

        return newEnvironmentPage
    }

    /**
     * Environments call this after a rename, so the new alias is saved.
     */
    override fun refresh() {
        refreshEnvironments()
    }

    /**
     * Runs in the plugin scope, removes the environment from the loaded list, then saves the list
     * and rebuilds hints.
     */
    fun removeEnvironment(environment: SshRemoteEnvironment) {
        pluginScope.launch {
            environments.value = environments.value.map { envs ->
                envs.minus(environment)
            }
            refreshEnvironments()
        }
    }

    /**
     * The list, with the names given, is stored for the next start; it is not reloaded from settings.
     */
    private fun refreshEnvironments() {
        // Writes only when the list is loaded. Each environment is stored as its endpoint, which
        // carries any alias set by a rename.
        environments.value.takeIfValue()?.value?.let { envs ->
            settingsStore[environmentsJsonSettingName] = json.encodeToString(SshPluginSettingsStore.serializer(), SshPluginSettingsStore(envs.map { it.endpoint }))
        }
        // Hints are rebuilt after every save, so the hint collector sees the current environments
        // and hints together.
        refreshHints()
    }

    /**
     * The getter builds fresh actions and a fresh flow on each access, so whether the config file
     * exists is checked each time.
     */
    override val additionalPluginActions: StateFlow<List<ActionDescription>>
        get() {
            val openSshSettingsPageAction = object : RunnableActionDescription {
                override val label: LocalizableString = this@SshRemoteProvider.i18n.ptrl("SSH Settings")

                override fun run() {
                    // The default "10" matches the fallback in refreshTimeout.
                    val timeoutSecondsSettings = settingsStore[timeoutSettingName] ?: "10"

                    val timeout =
                        TextField(
                            i18n.ptrl("SSH Timeout in seconds"),
                            timeoutSecondsSettings,
                            TextType.Integer,
                            validator = { validateIntField(it) { it.toInt() } }
                        )
                    val sshConfigPathSettings = sshConfigPathProvider.configPath

                    // A blank path means no custom config and is valid. Otherwise the path must
                    // exist and must not be a directory.
                    val validator: (String) -> ValidationResult = { v ->
                        if (v.isNotBlank()) {
                            if (Files.exists(Paths.get(v))) {
                                if (Files.isDirectory(Paths.get(v))) {
                                    ValidationResult.Invalid(i18n.ptrl("Provided file is a directory"))
                                } else {
                                    ValidationResult.Valid
                                }
                            } else {
                                ValidationResult.Invalid(i18n.ptrl("Provided path doesn't exist"))
                            }
                        } else {
                            ValidationResult.Valid
                        }

                    }

                    val sshConfigPath = TextField(
                        i18n.ptrl("Custom configuration file path: "),
                        sshConfigPathSettings,
                        validator = validator
                    )

                    // The page's save button stores both fields; see openSshSettingsPage.
                    serviceLocator.getService(ToolboxUi::class.java).showUiPage(
                        openSshSettingsPage(
                            timeoutSecondsField = timeout,
                            sshConfigPathField = sshConfigPath,
                            this@SshRemoteProvider,
                            validator,
                            i18n.ptrl("SSH Settings")
                        )
                    )
                }
            }

            val openSshConfigPageAction = object : RunnableActionDescription {
                override val label: LocalizableString = this@SshRemoteProvider.i18n.ptrl("Open SSH config location")

                override fun run() {
                    // Hands the config path to the desktop to open.
                    localDesktopManager.openPath(Paths.get(sshConfigPathProvider.configPath))
                }
            }

            return SingleStateFlow(
                buildList {
                    add(openSshSettingsPageAction)

                    // Add Option to open SSH config, if it exists
                    if (fileSystem.exists(this@SshRemoteProvider.sshConfigPathProvider.configPath.toPath()))
                        add(openSshConfigPageAction)
                }
            )
        }

    /**
     * Shows the page of [env] among the provider's environments.
     */
    private suspend fun openEnvironmentRequest(provider: SshRemoteProvider, env: SshRemoteEnvironment): Boolean =
        provider.environmentUiPageManager.showEnvironmentPage(env.id, false)

    /**
     * A link opens the environment from outside the app, so the window comes to the front too.
     */
    private fun openEnvironmentSideEffect(env: SshRemoteEnvironment) {
        Logger.info("Opening the page of SSH environment ${env.id}")
        toolboxUi.showWindow()
    }

    /**
     * The page of the provider's settings: the connection timeout and the ssh config file that
     * connections and hints read. Saving stores both and reloads what depends on them.
     */
    private fun openSshSettingsPage(
        timeoutSecondsField: TextField,
        sshConfigPathField: TextField,
        provider: SshRemoteProvider,
        validator: (String) -> ValidationResult,
        title: LocalizableString,
    ): UiPage = object : UiPage(MutableStateFlow(title)) {
        // The fields appear in this order: timeout, then config path.
        override val fields: StateFlow<List<UiField>> = MutableStateFlow(listOf(timeoutSecondsField, sshConfigPathField))

        override val defaultButton: StateFlow<ActionDescription?> = MutableStateFlow(object : RunnableActionDescription {
            override val label: LocalizableString = i18n.ptrl("Save")
            override val shouldClosePage: Boolean get() = true

            override fun validate(): Boolean {
                // The fields show why a value is refused.
                runValidations()
                // The values are rechecked with the same checks as the fields, and the boolean
                // result decides whether run is called.
                return validateIntField(timeoutSecondsField.contentState.value) { it.toInt() } == ValidationResult.Valid &&
                    validator(sshConfigPathField.contentState.value) == ValidationResult.Valid
            }

            override fun run() {
                // The timeout is stored as text first, so refreshTimeout below reads the new
                // value. The hint refresh then reads the config at the new path.
                provider.settingsStore[timeoutSettingName] = timeoutSecondsField.contentState.value
                provider.sshConfigPathProvider.configPath = sshConfigPathField.contentState.value
                provider.refreshTimeout()
                provider.refreshHints()
            }
        })

        // The form draws only its action buttons; Enter in a field runs the default one.
        override val actionButtons: StateFlow<List<ActionDescription>> = MutableStateFlow(listOfNotNull(defaultButton.value))
    }

    /**
     * A hint to add the connection that an imported configuration describes; rejecting it keeps it
     * from being offered again.
     */
    private fun createHint(
        id: String,
        config: ImportedSshConfig,
        imported: ImportedSshConfigs,
        provider: SshRemoteProvider,
    ): EnvironmentHint = object : EnvironmentHint {
        // Ids have the form "<source>_<config id>", and rejection stores them.
        override fun getId(): String = id
        // The alias is the name that the hint collector compares with environment names.
        override fun getName(): String = config.alias()
        override fun getDescription(): String = config.sshConnectionInfo().defaultPresentableName()
        // With no environment id, the collector keeps this hint only while no environment has the
        // same name.
        override fun getEnvironmentId(): String? = null
        override fun getSource(): String = imported.sourceLabel()
        override fun getProjectStubs(): List<ProjectStub> = config.recentProjects()

        // An Endpoint is used as it is. Other connection info is copied into a new Endpoint whose
        // alias is the config's alias, so the created environment's name equals this hint's name.
        // No connection check is run, and hints are refreshed whether or not adding failed.
        override fun accept() {
            val info = config.sshConnectionInfo()
            val endpoint = info as? Endpoint ?: Endpoint(
                host = info.host,
                port = info.port,
                userName = info.userName,
                alias = config.alias(),
                shouldUseSystemSshAgent = info.shouldUseSystemSshAgent,
                privateKeyPaths = info.privateKeyPaths,
                sshConfigPath = info.sshConfigPath,
            )
            provider.createEnvironment(config.alias(), endpoint, {}, { _, _ -> provider.refreshHints() }, false)
        }

        // The id is stored, and the refresh drops this hint from the list.
        override fun reject() {
            provider.rejectedHintsCache.reject(id)
            provider.refreshHints()
        }
    }

    /**
     * A link that names a host adds its connection once the user confirms it, and opens its page.
     */
    private suspend fun handleCustomUriAction(uri: URI) {
        // A null result ends handling without any change.
        val result = SshCustomLinkHandler.createEnvironment(uri, dialogService) ?: return
        // A parsed link creates the environment with a connection check and opens its page on
        // success. Both a failed check and a failed parse are only logged.
        when (val created = EndpointFactory.create(result.connectionString)) {
            is EndpointCreationResult.Success -> createEnvironment(result.connectionString, created.connectionInfo, {}, { id, error ->
                if (error == null) openEnvironmentPage(id) else Logger.warn("Failed to add SSH environment from $uri: ${error.message}")
            })
            is EndpointCreationResult.Failure -> Logger.warn("Failed to add SSH environment from $uri: ${created.reason}")
        }
    }

    /**
     * Handling runs with the plugin scope's dispatcher and job, and the caller still waits until
     * it finishes.
     */
    override suspend fun handleCustomUri(uri: URI) {
        withContext(pluginScope.coroutineContext) {
            handleCustomUriAction(uri)
        }
    }

    /**
     * Reads both import sources synchronously on the calling thread each time it is called.
     */
    private fun refreshHints() {
        val openSshImportProvider = openSshImportedConfigsProviderFactory.create(sshConfigPathProvider.configPath)
        val openSshImports = openSshImportProvider.getImportedSshConfigs()

        val intellijImports = intellijImportProvider.getImportedSshConfigs()

        // IntelliJ imports come before OpenSSH ones. Each hint id is "<source>_<config id>", so
        // source "A" with config "b" gives "A_b", which keeps identical config ids from different
        // sources distinct. A rejected hint is not offered again.
        val rejected = rejectedHintsCache.get()
        val hints = (intellijImports + openSshImports).flatMap { imported ->
            imported.configs().map {
                createHint("${imported.source()}_${it.id()}", it, imported, this)
            }
        }.filterNot { it.id in rejected }

        // The StateFlow emits only if the new list differs from the old one. The collector in
        // loadEnvironments then recomputes the hints passed to the hint service.
        currentHintsAll.value = hints
    }
}
