/*
 * Runs the CodeCanvas remote-development provider: it tracks one current account, loads that
 * account's environments and shows them in Toolbox. Auth events and a startup loop set
 * `currentAccount`. When it becomes non-null, feature flags and environments are loaded; when it
 * becomes null, environments are disconnected and reset. A polling loop also refreshes
 * environments. `tryRequest` records each fetch in `loadingState`, and
 * `SpaceportProviderErrorCollector` turns failures into UI errors. Custom URIs can log in with a
 * code and then connect an IDE to a workspace.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportPluginAuthInterface
import com.jetbrains.toolbox.network.DownloadManager

import java.net.URI
import java.util.concurrent.CancellationException

import kotlin.io.readBytes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import com.jetbrains.toolbox.api.core.auth.AccountWithStatus
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.combine

class SpaceportProvider(serviceLocator: ServiceLocator) : AbstractRemoteProvider(
    "CodeCanvas",
) {
    override val isSingleEnvironment: Boolean = false
    override val canCreateNewEnvironments: Boolean = true
    /**
     * Written by `setVisible` and shared with `errorsManager`.
     */
    private val visibilityState = MutableStateFlow(ProviderVisibilityState(false, false))
    /**
     * Stays `Loading` until the first successful fetch. It goes back to `Loading` when the account
     * becomes null, and `close` sets it to an empty value.
     */
    override val environments = MutableStateFlow<LoadableState<List<SpaceportEnvironment>>>(LoadableState.Loading)

    /**
     * Moves from `Loading` to `Ready` once, after the first successful `updateDevEnvironments`.
     * Nothing shown moves it back, and it is only read for the debug log.
     */
    private val state = MutableStateFlow<ProviderState>(ProviderState.Loading)

    internal val pluginScope = serviceLocator.getService(CoroutineScope::class.java)
    private val downloadManager = serviceLocator.getService(DownloadManager::class.java)
    internal val toolboxUi = serviceLocator.getService(ToolboxUi::class.java)
    internal val environmentUiPageManager = serviceLocator.getService(EnvironmentUiPageManager::class.java)
    private val localDesktopManager = serviceLocator.getService(LocalDesktopManager::class.java)
    private val agentDistribution = serviceLocator.getService(ToolboxAgentDistributionProvider::class.java)
    internal val logger = serviceLocator.getService(Logger::class.java)
    private val ideManager = serviceLocator.getService(ClientHelper::class.java)
    private val environmentStateColorPalette = serviceLocator.getService(EnvironmentStateColorPalette::class.java)
    internal val i18n = serviceLocator.getService(LocalizableStringFactory::class.java)
    private val customLaunchService = serviceLocator.getService(CustomLaunchService::class.java)

    /**
     * A single helper shared by the new-environment page, each environment and `handleCustomUri`.
     */
    private val ideConnectionHelper = IdeConnectionHelper(
        ideManager = ideManager,
        pluginScope = pluginScope,
    )

    /**
     * Property initializers and init blocks run in source order, so the companion factory is
     * stored before any later initializer runs. Reading `localizableStringFactory` before this
     * point throws, because its backing field is `lateinit`.
     */
    init {
        saveLocalizableStringFactory(i18n)
    }

    private val settingsStore = CodeCanvasSettings(serviceLocator.getService(PluginSettingsStore::class.java), logger)

    private val dialogService = serviceLocator.getService(DialogService::class.java)

    internal val spaceportAuthManager: PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration> =
        serviceLocator.getAuthManager(
            SpaceportAccount::class.java,
            "spaceport",
            SpaceportPluginAuthInterface(downloadManager),
        )

    /**
     * Collects auth events in `pluginScope` for the provider's lifetime. Each LOGIN or LOGOUT
     * rewrites `currentAccount`.
     */
    init {
        pluginScope.launch {
            spaceportAuthManager.events.collect(SpaceportProviderAuthEventCollector(this@SpaceportProvider, spaceportAuthManager))
        }
    }

    private val logsCollector = serviceLocator.getService(LogCollector::class.java)
    private val actions = SpaceportActions(spaceportAuthManager, downloadManager, logger)

    // TODO spaceportAuthManager.accountsWithStatus could have a couple of items
    internal val currentAccount = MutableStateFlow<SpaceportAccount?>(null)
    /**
     * Null until loaded, and null again if `getFeatureFlags` fails, because of `getOrNull`.
     * Environments read it as an empty list when it is null.
     */
    private val featureFlags = MutableStateFlow<List<String>?>(null)

    internal val errorsManager = CodeCanvasErrorManager(toolboxUi, visibilityState, i18n)

    private val reporter = CodeCanvasReporter(currentAccount, logsCollector, actions, localDesktopManager, logger)

    data class Icons(val logo: SvgIcon, val noEnvironments: SvgIcon)

    /**
     * A missing or unreadable resource is logged and replaced by an empty icon, so construction
     * does not fail. `loadResource` throws through `error` when the resource is absent.
     */
    private val icons = Icons(
        logo = try {
            SvgIcon(SpaceportProvider.icon)
        } catch (t: Throwable) {
            logger.error(t, "Spaceport: failed to load Spaceport logo")
            SvgIcon(ByteArray(0))
        },
        noEnvironments = try {
            SvgIcon(SpaceportProvider.noEnvironmentsIcon)
        } catch (t: Throwable) {
            logger.error(t, "Spaceport: failed to load No environments image")
            SvgIcon(ByteArray(0))
        },
    )
    override val svgIcon = icons.logo
    override val noEnvironmentsSvgIcon = icons.noEnvironments

    private val loginPage = SpaceportLoginPage(
        svgIcon = icons.logo,
        spaceportAuthManager = spaceportAuthManager,
        localDesktopManager = localDesktopManager,
        i18n = i18n,
    )

    /**
     * Recomputed on every read. It returns null when no account is unexpired, which includes an
     * empty list, because `all` is true on an empty list. The logout action captures the list as
     * read here, so it logs out expired accounts too.
     */
    override val accountDropDown: AccountDropdownField? get() {
        val allAccountsWithStatus = spaceportAuthManager.accountsWithStatus
        val logout = {
            pluginScope.launch {
                logoutAccounts(allAccountsWithStatus)
            }
        }
        if (allAccountsWithStatus.all { it.expired }) return null

        // At least one account is unexpired here, so the list is non-empty, but the first entry
        // may still be an expired one, so the first unexpired entry is taken.
        val current = allAccountsWithStatus.firstOrNull { !it.expired }

        return AccountDropdownField(i18n.pnotr(current?.account?.domain ?: "")) { logout() }
    }

    /**
     * Shows the login page when there are no accounts or every account is expired; otherwise the
     * default UI is used.
     */
    override val overrideUiPage: UiPage? get() {
        if (spaceportAuthManager.accountsWithStatus.all { it.expired }) return loginPage
        return null
    }

    override val additionalPluginActions: StateFlow<List<ActionDescription>> = SingleStateFlow(emptyList())

    /**
     * Null when idle or after success, `Loading` during a request, and `Error` after a failure.
     * Only `Error` values lead to a UI message.
     */
    private val loadingState = MutableStateFlow<State?>(null)

    /**
     * Runs `block` and returns its result. Any throwable is logged with `accountId`, stored as
     * `State.Error`, and turned into a null result. The result type is non-null, so a null return
     * always means failure.
     */
    private suspend fun <T : Any> tryRequest(
        errorMessage: String,
        accountId: String,
        block: suspend () -> T,
    ): T? {
        return try {
            loadingState.value = State.Loading
            val r = block()
            loadingState.value = null
            r
        } catch (error: Throwable) {
            logger.warn(error) { "$errorMessage for account ${accountId}" }
            loadingState.value = State.Error(errorMessage, error)
            null
        }
    }

    /**
     * `afterCreationHandle` ignores a null result. For a created environment it turns on
     * auto-connect, refreshes the list in the background, shows the environments page and starts
     * the IDE connection.
     */
    override val newEnvironmentUiPage: UiPage = SpaceportNewEnvPage(
        pluginScope = pluginScope,
        actions = actions,
        currentAccount = currentAccount,
        settingsStore = settingsStore,
        errorsManager = errorsManager,
        dialogService = dialogService,
        logger = logger,
        toolboxUi = toolboxUi,
        i18n = i18n,
        afterCreationHandle = { result ->
            if (result != null) {
                logger.info("Created environment $result")
                settingsStore.setAutoConnect(result.id, true)
                // Launched rather than awaited, so the handler returns without waiting for the
                // network.
                pluginScope.launch { updateDevEnvironments() }
                environmentUiPageManager.showPluginEnvironmentsPage(false)
                ideConnectionHelper.connectToIde(result.id, result.ideType.productCode, result.ideVersionDetails.build)
            }
        }
    )

    /**
     * Checks the auth manager every 300 ms until an unexpired account exists, sets it as current,
     * and then stops. If there are no accounts at startup, it keeps checking until a login.
     */
    init {
        pluginScope.launch {
            while (currentAccount.value == null) {
                val acc = spaceportAuthManager.accountsWithStatus.firstOrNull { !it.expired }?.account

                currentAccount.value = acc
                if (acc == null) {
                    delay(300)
                }
            }
        }
    }

    // Polls environments every 2s, waiting 10s after a failure
    init {
        pluginScope.launch {
            while (isActive) {
                try {
                    updateDevEnvironments()
                    delay(2000)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    logger.error(t, "Failed to update environments")
                    delay(10000)
                }
            }
        }
    }

    /**
     * Turns `State.Error` values in `loadingState` into a visible error.
     */
    init {
        pluginScope.launch {
            loadingState.collect(SpaceportProviderErrorCollector(this@SpaceportProvider))
        }
    }

    /**
     * `collectLatest` cancels an unfinished flags-and-environments load when the account changes
     * again, then starts over for the new value.
     */
    init {
        pluginScope.launch {
            currentAccount.collectLatest(accountChangeHandler(this@SpaceportProvider))
        }
    }

    /**
     * Handles a null account separately: environments are disconnected and reset to `Loading`.
     */
    init {
        pluginScope.launch {
            currentAccount.collect(SpaceportProviderAccountCollector(this@SpaceportProvider))
        }
    }

    /**
     * Every change to state, flags or environments is combined into one triple and sent to the
     * debug logger.
     */
    init {
        pluginScope.launch {
            combine(
                state,
                featureFlags,
                environments,
                combineStates(),
            ).collectLatest(environmentsChangeHandler(this@SpaceportProvider))
        }
    }

    /**
     * Does nothing unless both `code` and `apiUrl` are present. After a successful login it
     * refreshes environments. It turns on auto-connect when `workspaceId` is given, and connects
     * only when `ideTypeId`, `ideBuild` and `workspaceId` are all present. For example, a URI with
     * only `code`, `apiUrl` and `workspaceId` marks that workspace for auto-connect but opens no
     * IDE.
     */
    protected override suspend fun handleCustomUri(uri: URI) {
        withContext(pluginScope.coroutineContext) {
            // Only the part before `?` is logged, so query values such as `code` stay out of the
            // log.
            logger.info("Handling new url: ${uri.toString().substringBefore('?')}")
            val params = uri.parseQuery()
            val code = params["code"]
            if (code == null) return@withContext
            val apiUrl = params["apiUrl"]
            if (apiUrl == null) return@withContext
            val ideTypeId = params["ideTypeId"]
            val ideBuild = params["ideBuild"]
            val workspaceId = params["workspaceId"]
            toolboxUi.showWindow()
            environmentUiPageManager.showPluginEnvironmentsPage(false)
            val loginSuccessful = spaceportAuthManager.login(SpaceportLoginConfiguration(apiUrl), code)
            if (!loginSuccessful) {
                logger.info("Failed to login to $apiUrl")
                return@withContext
            }
            // Refreshes for whichever account is current at that moment.
            updateDevEnvironments()

            if (workspaceId != null) {
                settingsStore.setAutoConnect(workspaceId, true)
            }
            if (ideTypeId != null && ideBuild != null && workspaceId != null) {
                ideConnectionHelper.connectToIde(workspaceId, ideTypeId, ideBuild)
            }
        }
    }

    /**
     * Logs out each given account in list order.
     */
    private suspend fun logoutAccounts(accounts: List<AccountWithStatus<SpaceportAccount>>) {
        accounts.forEach { spaceportAuthManager.logout(it.account.id) }
    }

    internal suspend fun updateFeatureFlags(account: SpaceportAccount) {
        val featureFlags = actions.getFeatureFlags(account).getOrNull()
        this@SpaceportProvider.featureFlags.value = featureFlags
    }

    /**
     * Takes a snapshot of the current account and returns early when there is none or the fetch
     * fails, leaving `environments` as it was. Environments in `Deleting` or `Deleted` state are
     * dropped. Existing objects are matched by id and updated in place; unmatched ones are
     * created. For example, existing [a, b] and fetched [b, c] give [b (updated), c (new)], and a
     * is removed.
     */
    internal suspend fun updateDevEnvironments() {
        val cachedAccount = currentAccount.value ?: return
        val dev = tryRequest("Failed to load environments", cachedAccount.id) {
            val envs = actions.fetchSpaceportDevEnvironments(cachedAccount).getOrThrow().filterNot {
                it.state == "Deleting" || it.state == "Deleted"
            }
            return@tryRequest envs
        }
        if (dev == null) return
        logger.trace { "Polled ${dev.size} environments for ${cachedAccount.username}" }
        val newEnvs = dev.map {
            val env = it
            // Reusing the existing object keeps its per-environment state across polls.
            environments.value.takeIfValue()?.value?.firstOrNull { it.id == env.id }?.apply {
                update(env)
            } ?: SpaceportEnvironment(
                initialDevEnv = env,
                pluginScope = pluginScope,
                instanceUrl = cachedAccount.instanceUrl,
                downloadManager = downloadManager,
                desktopManager = localDesktopManager,
                actions = actions,
                account = cachedAccount,
                toolboxUi = toolboxUi,
                agentDistribution = agentDistribution,
                errorsManager = errorsManager,
                logger = logger,
                environmentStateColorPalette = environmentStateColorPalette,
                featureFlags = featureFlags.mapState { it.orEmpty() },
                settingsStore = settingsStore,
                ideConnectionHelper = ideConnectionHelper,
                reporter = reporter,
                customLaunchService = customLaunchService,
                i18n = i18n,
            )
        }
        environments.value = LoadableState.Value(newEnvs)
        if (state.value == ProviderState.Loading) state.value = ProviderState.Ready
    }

    /**
     * Empties the list without disconnecting or cancelling the polling loops.
     */
    override fun close() {
        environments.value = LoadableState.Value(emptyList())
    }

    override fun setVisible(visibilityState: ProviderVisibilityState) {
        logger.debug("CodeCanvas visibility state changed: $visibilityState")
        this@SpaceportProvider.visibilityState.value = visibilityState
    }

    /**
     * Keeps the localization factory in a static field, so code without a provider reference can
     * reach it after construction.
     */
    companion object {
        private lateinit var _localizableStringFactory: LocalizableStringFactory

        /**
         * Reads a classpath resource fully and throws `IllegalStateException` if it is missing.
         * Each access of the icon getters reads the resource again.
         */
        private fun loadResource(name: String) =
            SpaceportProvider::class.java
                .getResource(name)
                ?.readBytes()
                ?: error("Spaceport: failed to load $name resource")

        val localizableStringFactory: LocalizableStringFactory
            get() = _localizableStringFactory

        fun saveLocalizableStringFactory(factory: LocalizableStringFactory) {
            _localizableStringFactory = factory
        }

        val icon: ByteArray
            get() = loadResource("/codecanvas-logo.svg")

        private val noEnvironmentsIcon: ByteArray
            get() = loadResource("/no-space-environments.svg")
    }
}

/**
 * Loads the feature flags and the environments of each account that becomes current.
 */
private fun accountChangeHandler(provider: SpaceportProvider): suspend (SpaceportAccount?) -> Unit = { account ->
    if (account != null) {
        provider.updateFeatureFlags(account)
        provider.updateDevEnvironments()
    }
}

/**
 * The provider's state, its feature flags and its environments, taken together.
 */
private fun combineStates(): suspend (ProviderState, List<String>?, LoadableState<List<SpaceportEnvironment>>) -> Triple<ProviderState, List<String>?, LoadableState<List<SpaceportEnvironment>>> =
    { state, flags, environments -> Triple(state, flags, environments) }

/**
 * Traces each change of the provider's state, feature flags and environments in its log.
 */
private fun environmentsChangeHandler(
    provider: SpaceportProvider,
): suspend (Triple<ProviderState, List<String>?, LoadableState<List<SpaceportEnvironment>>>) -> Unit = { (state, flags, environments) ->
    val count = environments.takeIfValue()?.value?.size
    provider.logger.debug { "CodeCanvas: $state, ${count ?: "loading"} environments, feature flags $flags" }
}
