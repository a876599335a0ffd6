/*
 * View model for a new-environment page: it keeps the current account's templates refreshed,
 * tracks the selected template and creates a dev environment from it. Fetches write into
 * templatesState, from which templates, isLoading and isBusy are derived. Choosing a template
 * saves it as a preset and rechecks its required personal parameters, which feed
 * canCreateEnvironment along with the creation flag. createEnvironment holds that flag for its
 * whole run, reports any failure through the error manager and returns null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NewEnvPageVm internal constructor(
    private val currentAccount: StateFlow<SpaceportAccount?>,
    private val actions: SpaceportActions,
    internal val settingsStore: CodeCanvasSettings,
    private val logger: Logger,
    private val errorsManager: CodeCanvasErrorManager,
    pluginScope: CoroutineScope,
    private val i18n: LocalizableStringFactory
) {

    /**
     * Starts as Loading, so isLoading and isBusy read true until the first successful fetch; this
     * class never moves it back to Loading.
     */
    private val templatesState = MutableStateFlow<LoadingState<List<Template>>>(LoadingState.Loading)
    private val creatingInProgressState = MutableStateFlow(false)
    /**
     * Starts true, so a missing selection is what blocks creation at first, not the parameters.
     */
    private val requiredParametersState = MutableStateFlow(true)

    val creatingInProgress = creatingInProgressState.asStateFlow()

    /**
     * Null for every state other than Loaded.
     */
    val templates = templatesState.mapState {
        if (it is LoadingState.Loaded) it.result else null
    }

    val selectedTemplate = MutableStateFlow<Template?>(null)

    val requiredParametersAreSet = requiredParametersState.asStateFlow()

    val isLoading = templatesState.mapState {
        it is LoadingState.Loading
    }

    /**
     * The initial true matches the Loading start, and eager sharing keeps the value current even
     * with no collectors.
     */
    val isBusy = templatesState
        .combine(creatingInProgressState) { loadingState, creatingInProgress ->
            loadingState == LoadingState.Loading || creatingInProgress
        }
        .stateIn(pluginScope, SharingStarted.Eagerly, true)

    /**
     * Example: a selected template whose required parameters all have values, with no creation
     * running, gives true; it reads false for the whole createEnvironment call.
     */
    val canCreateEnvironment = combine(selectedTemplate, requiredParametersState, creatingInProgress) { selectedTemplate, requiredParametersAreSet, creatingInProgress ->
        selectedTemplate != null && requiredParametersAreSet && !creatingInProgress
    }.stateIn(pluginScope, SharingStarted.Eagerly, false)

    init {
        pluginScope.launch {
            // A pass that succeeds waits 3 s before refetching. If the fetch throws, the 3 s delay
            // is skipped and the loop waits 5 s after reporting. With no account, updateTemplates
            // returns quietly, so polling continues every 3 s without touching the state.
            while (isActive) {
                // Cancellation propagates; any other failure is reported and retried after a longer pause
                val result = try {
                    updateTemplates()
                    delay(3000)
                    Result.success(Unit)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling pluginScope ends the loop instead of being
                    // reported and retried.
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                result.onFailure { e ->
                    logger.error(e, "Failed to load templates")
                    errorsManager.showError(
                        "templates-load-fail",
                        i18n.ptrl("Failed to load templates"),
                        e.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later")
                    )
                    delay(5000)
                }
            }
        }

        pluginScope.launch {
            // collectLatest drops a save or check still running for an older selection. Null
            // selections are skipped, so the last parameter result stays.
            selectedTemplate.filterNotNull().collectLatest {
                settingsStore.saveTemplatePreset(it.id)
                requiredParametersState.value = checkPersonalParameters(it)
            }
        }
    }

    /**
     * One load at once, for a page that opens before the polling loop's first pass has finished;
     * the loop reports failures.
     */
    suspend fun loadTemplates() {
        // Failures are discarded here and templatesState is left as it was.
        runCatching { updateTemplates() }
    }

    private suspend fun updateTemplates() {
        val account = currentAccount.value ?: return
        val templates = actions.fetchTemplates(account).getOrThrow()
        // Archived templates are dropped. An empty list still counts as Loaded.
        templatesState.value = LoadingState.Loaded(templates.filter { !it.archived })
    }

    suspend fun createEnvironment(template: Template): DevEnvCreationResult? {
        // With no account, this returns null before the flag is set, and no error is shown.
        val account = currentAccount.value ?: return null

        // Set before the try so that the finally block resets it on success, failure or
        // cancellation.
        creatingInProgressState.value = true

        return try {
            // warmups
            val suitableWarmups = actions.getSuitableWarmups(account, template.id)
            val devEnvName = actions.generateName(account).getOrThrow()

            // The name result is unwrapped before the warmup result, so a failure to generate a
            // name surfaces first. A warmup whose score is NotFound is ignored.
            val warmupId = suitableWarmups.getOrThrow().let { result ->
                result.warmup?.id?.takeIf { result.warmupScore != "NotFound" }
            }

            // Parameters without a lastValueId are left out. A template with no personal
            // parameters gives null, not an empty list.
            val mappings = template.personalUserParameters?.parameters?.mapNotNull { parameter ->
                val lastValueId = parameter.lastValueId ?: return@mapNotNull null
                when (parameter) {
                    is PersonalParameter.EnvVarParameter -> {
                        PersonalParameterMapping.EnvVarParameter(
                            envName = parameter.name,
                            parameterId = lastValueId
                        )
                    }
                    is PersonalParameter.FileParameter -> {
                        PersonalParameterMapping.FileParameter(
                            mntPath = parameter.path,
                            parameterId = lastValueId
                        )
                    }
                }
            }


            actions.createDevEnvironment(
                account = account,
                devConfigurationId = template.id,
                warmupSnapshotId = warmupId,
                personalParameters = mappings,
                reposWithBranch = emptyList(),
                name = devEnvName
            ).getOrThrow()
        } catch (e: Throwable) {
            // Any exception, including those from getOrThrow, ends here and turns into a null
            // result.
            errorsManager.showError(
                "create-failed",
                i18n.ptrl("Failed to create environment"),
                e.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Unknown error, try again later")
            )
            return null
        } finally {
            creatingInProgressState.value = false
        }
    }

    /**
     * Returns false only when some required parameter has no lastValueId; for example, two
     * required parameters with one unset give false, and no required parameters give true.
     */
    internal fun checkPersonalParameters(template: Template): Boolean {
        val personalUserParameters = template.personalUserParameters
        if (personalUserParameters == null) {
            return true
        }

        val requiredParameters = personalUserParameters.parameters.filter { it.required }
        if (requiredParameters.isNotEmpty()) {
            return requiredParameters.all { it.lastValueId != null }
        }

        return true
    }
}
