/*
 * Drives a form for creating a development environment from a template. On construction it starts
 * three loads on the plugin scope: branches for each repository connection, a generated
 * environment name, and the user's parameters. Each load moves its state flow from Loading to
 * Loaded or Failed. Two collectors derive isBusy and isValidState from those flows and from the
 * user-edited name and parameters. The UI writes into name, personalParameters and
 * branchOverrides, and createEnvironment reads them when it is called, reporting failures through
 * the error manager instead of throwing.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The two collector coroutines launched in init never finish on their own, because the combined
 * StateFlows never complete, so they run until pluginScope is cancelled.
 */
internal class EnvParametersVm(
    private val template: Template,
    internal val account: SpaceportAccount,
    internal val spaceportActions: SpaceportActions,
    private val errorsManager: CodeCanvasErrorManager,
    private val logger: Logger,
    private val i18n: LocalizableStringFactory,
    pluginScope: CoroutineScope
) {
    private val nameState = MutableStateFlow<LoadingState<String>>(LoadingState.Loading)
    private val repoBranchesState = MutableStateFlow<LoadingState<Map<String, List<String>>>>(LoadingState.Loading)
    private val availableParametersState = MutableStateFlow<LoadingState<List<UserParameter>>>(LoadingState.Loading)
    private val creatingInProgressState = MutableStateFlow(false)
    internal val isValidState = MutableStateFlow(true)

    /**
     * Falls back to the literal "default" exactly as branchOverrides does, so an untouched
     * override compares equal and createEnvironment does not send it; with duplicate connection
     * ids the later entry wins.
     */
    val defaultBranches: Map<String, String> = buildMap {
        template.repoConnections?.forEach { repoConn ->
            put(repoConn.connection.id, repoConn.defaultBranch ?: "default")
        }
    }
    
    // Required field tracking
    val requiredParams: List<String> = template.personalUserParameters?.parameters
        ?.filter { it.required }
        ?.map { param ->
            when (param) {
                is PersonalParameter.EnvVarParameter -> param.name
                is PersonalParameter.FileParameter -> param.path
            }
        } ?: emptyList()
    
    /**
     * Starts empty, so the validity collector reports false until the generated name arrives or
     * the user types one.
     */
    val name = MutableStateFlow<String>("")
    val availableParameters: StateFlow<LoadingState<List<UserParameter>>> = availableParametersState.asStateFlow()
    /**
     * Keyed by label(), each holding the parameter's lastValueId; a null value means nothing is
     * chosen and blocks validity when the parameter is required.
     */
    val personalParameters = buildMap {
        template.personalUserParameters?.parameters?.forEach { param ->
            put(param.label(), MutableStateFlow(param.lastValueId))
        }
    }

    /**
     * Loading and Failed both map to an empty map, so consumers see no branches in either case.
     */
    val repoBranches: StateFlow<Map<String, List<String>>> = repoBranchesState.mapState { loadingState ->
        if (loadingState is LoadingState.Loaded) {
            loadingState.result
        } else emptyMap()
    }

    val branchOverrides: Map<String, MutableStateFlow<String>> = buildMap {
        template.repoConnections?.forEach { repoConn ->
            put(repoConn.connection.id, MutableStateFlow(repoConn.defaultBranch ?: "default"))
        }
    }

    /**
     * Starts true so the form reads as busy before the combine collector emits for the first time.
     */
    val isBusy = MutableStateFlow(true)
    val isValid = isValidState.asStateFlow()

    init {
        // The states are set to Loading just above, so each of these checks holds at construction
        // and each load runs once per instance.
        if (repoBranchesState.value == LoadingState.Loading) {
            pluginScope.launch {
                try {
                    // Each connection is queried in its own async block, so the requests run
                    // concurrently; awaitAll waits for all of them and rethrows the first failure.
                    val deferred = template.repoConnections?.map { conn ->
                        async {
                            val branches = spaceportActions.getRepoBranches(account, conn.connection.id).getOrThrow()
                            conn.connection.id to branches
                        }
                    }
                    // A template without repository connections yields an empty Loaded map rather
                    // than staying in Loading.
                    val fetchedBranches = deferred?.awaitAll() ?: listOf()
                    repoBranchesState.value = LoadingState.Loaded(fetchedBranches.toMap())
                } catch (e: Exception) {
                    logger.error(e, "Failed to load repository branches")
                    repoBranchesState.value = LoadingState.Failed(e)
                    errorsManager.showError(
                        id = "branches-load-failed",
                        title = i18n.ptrl("Failed to load repository branches"),
                        message = e.message?.let { i18n.pnotr(it) }
                            ?: i18n.ptrl("Unknown error occurred while loading. Changing branches is not available. Try again later")
                    )
                }
            }
        }
        if (nameState.value == LoadingState.Loading) {
            pluginScope.launch {
                // On failure the name becomes an empty string, which keeps isValid false until the
                // user enters a name.
                val generatedEnvName = spaceportActions.generateName(account).getOrDefault("")
                nameState.value = LoadingState.Loaded(generatedEnvName)
                name.value = generatedEnvName
            }
        }
        if (availableParametersState.value == LoadingState.Loading) {
            pluginScope.launch {
                try {
                    val myParams = spaceportActions.getMyParameters(account).getOrThrow()
                    availableParametersState.value = LoadingState.Loaded(myParams)
                } catch (e: Throwable) {
                    availableParametersState.value = LoadingState.Failed(e)
                    errorsManager.showError(
                        id = "parameters-load-failed",
                        title = i18n.ptrl("Failed to load personal parameters"),
                        message = e.message?.let { i18n.pnotr(it) }
                            ?: i18n.ptrl("Unknown error occurred while loading. Changing personal parameters is not available. Try again later")
                    )
                }
            }
        }
        
        // Update isBusy based on loading states
        pluginScope.launch {
            // Failed counts as not busy; for example, with branches Failed, name and parameters
            // Loaded and no creation running, the result is false.
            combine(nameState, repoBranchesState, availableParametersState, creatingInProgressState) { nameState, branchesState, paramsState, creatingInProgress ->
                nameState == LoadingState.Loading || 
                branchesState == LoadingState.Loading || 
                paramsState == LoadingState.Loading || 
                creatingInProgress
            }.collectLatest { isBusy.value = it }
        }
        
        // Update isValidState when name or required params change
        pluginScope.launch {
            // Required parameters that have no entry in personalParameters are dropped and so
            // never block validity.
            val requiredParamFlows = requiredParams.mapNotNull { paramName ->
                personalParameters[paramName]
            }

            // Combining an empty list of flows emits nothing, which would stall the outer combine,
            // so a constant true flow stands in for it.
            val requiredParamsValid = if (requiredParamFlows.isEmpty()) {
                flowOf(true)
            } else {
                // Only null counts as missing; an empty string value still passes.
                combine(requiredParamFlows) { paramValues ->
                    paramValues.all { it != null }
                }
            }

            // Whitespace-only names are treated as invalid.
            val nameValid = name.map { it.isNotBlank() }
            
            combine(nameValid, requiredParamsValid) { nameValid, requiredParamsValid ->
                nameValid && requiredParamsValid
            }.collectLatest { isValidState.value = it }
        }
    }

    /**
     * Returns null without showing an error when the form is invalid, and null after showing one
     * when creation fails.
     */
    suspend fun createEnvironment(): DevEnvCreationResult? {
        if (!isValid.value) return null
        
        // Raising this flag makes isBusy true for the whole call; the finally block lowers it even
        // on failure or cancellation.
        creatingInProgressState.value = true
        // Parameters whose flow holds null are omitted from the request.
        val parameters = template.personalUserParameters?.parameters?.mapNotNull<PersonalParameter, PersonalParameterMapping> { param ->
            when (param) {
                is PersonalParameter.EnvVarParameter -> {
                    personalParameters[param.name]?.value?.let { value ->
                        PersonalParameterMapping.EnvVarParameter(param.name, value)
                    }
                }
                is PersonalParameter.FileParameter -> {
                    personalParameters[param.path]?.value?.let { value ->
                        PersonalParameterMapping.FileParameter(param.path, value)
                    }
                }
            }
        }
        // Only changed branches are sent: with a default of "main", an override of "main" is
        // skipped and "feature" becomes RepoWithBranch(id, "feature").
        val reposWithBranch = branchOverrides.filter { 
            it.value.value != defaultBranches[it.key]
        }.map {
            RepoWithBranch(it.key, it.value.value)
        }
        return try {
            try {
                val warmupResult = spaceportActions.getSuitableWarmups(account, templateId = template.id).getOrThrow()
                // A warmup id is used only when one is returned and its score is not "NotFound";
                // otherwise creation proceeds without a warmup.
                val useWarmupId = warmupResult.warmup?.id?.takeIf { warmupResult.warmupScore != "NotFound" }
                spaceportActions.createDevEnvironment(
                    account,
                    template.id,
                    useWarmupId,
                    parameters,
                    reposWithBranch,
                    name.value
                ).getOrThrow()
            } catch (e: Throwable) {
                errorsManager.showError(
                    id = "envs-load-fail",
                    title = i18n.ptrl("Failed to create environment"),
                    message = e.message?.let { i18n.pnotr(it) }
                        ?: i18n.ptrl("Unknown error, try again later")
                )
                null
            }
        } finally {
            creatingInProgressState.value = false
        }
    }
    
    /**
     * Fetches branches of a repository matching the query.
     * Returns an empty list for an empty query or when loading fails.
     */
    suspend fun fetchBranchesForQuery(repoId: String, branchQuery: String): List<String> {
        if (branchQuery.isEmpty()) {
            return emptyList()
        }
        
        return try {
            // The query is passed to the server, so matching happens there rather than by
            // filtering the branches loaded in init.
            spaceportActions.getRepoBranches(account, repoId, branchQuery).getOrThrow()
        } catch (e: Exception) {
            // Only Exception is caught here; other Throwables propagate to the caller.
            logger.error(e, "Failed to load repository branches for query: $branchQuery")
            emptyList()
        }
    }

}
