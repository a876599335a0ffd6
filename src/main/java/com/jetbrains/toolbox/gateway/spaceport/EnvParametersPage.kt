/*
 * Builds the page where a user sets up a new environment from a template. The page collects a
 * name, one branch per repository connection, and a value for each personal parameter. The page
 * owns a child coroutine scope, and init launches collectors on it. These collectors copy
 * view-model state (loaded parameters, fetched branches, validity) into the field and button
 * flows, and copy typed branch text back into view-model overrides. The Create button runs
 * vm.createEnvironment, passes the result to afterCreationHandle, then cancels the page scope and
 * hides the page. The "Create new" action adds a protected parameter and appends it to every
 * parameter combo box.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.utils.LoadingState
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce

class EnvParametersPage(
  private val templateFlow: StateFlow<Template?>,
  private val pluginScope: CoroutineScope,
  private val toolboxUi: ToolboxUi,
  private val dialogService: DialogService,
  private val spaceportActions: SpaceportActions,
  private val spaceportAccount: SpaceportAccount,
  errorsManager: CodeCanvasErrorManager,
  logger: Logger,
  private val i18n: LocalizableStringFactory,
  private val afterCreationHandle: (DevEnvCreationResult?) -> Unit,
) : UiPage(i18n.ptrl("New Environment")) {

    /**
     * Throws if the flow holds null at construction; the template is read once, so later emissions
     * of templateFlow do not affect this page.
     */
    private val template = templateFlow.value!!
    /**
     * The SupervisorJob's parent is the plugin's Job. Cancelling pageScope in close() stops only
     * the page's coroutines, a failing child does not cancel its siblings, and cancelling the
     * plugin scope still cancels the page.
     */
    private val pageScope = CoroutineScope(pluginScope.coroutineContext + SupervisorJob(pluginScope.coroutineContext[Job]))
    /**
     * The view model runs its work on pageScope, so that work also ends when the page closes.
     */
    private val vm = EnvParametersVm(template, spaceportAccount, spaceportActions, errorsManager, logger, i18n, pageScope)

    override val isBusy: MutableStateFlow<Boolean> = vm.isBusy

    private val createParameterAction = object : RunnableActionDescription {
        override fun run() {
            // Launched on pluginScope rather than pageScope, so closing the page does not cancel a
            // pending dialog or parameter creation.
            pluginScope.launch {
                withContext(pluginScope.coroutineContext + Dispatchers.IO) {
                    val result = try {
                        // join() blocks, which is why this runs on Dispatchers.IO. Any dialog
                        // failure is treated like a dismissal (null, then return), while
                        // CancellationException is rethrown so coroutine cancellation still
                        // propagates.
                        dialogService.showAddNewParameterDialog("New protected parameter").join()
                    } catch (c: CancellationException) {
                        throw c
                    } catch (t: Throwable) {
                        null
                    } ?: return@withContext

                    try {
                        // getOrThrow turns a failed Result into an exception, so API errors and
                        // thrown errors both reach the same error handler below.
                        val p = spaceportActions.createNewParameter(spaceportAccount, result.key(), result.value()).getOrThrow()
                        // The new parameter is offered in every combo box, labelled by its key
                        // with the returned id as its value; no box's selection changes.
                        parameterFieldsValues.values.forEach { f ->
                            f.value += ComboBoxField.LabelledValue<String?>(label = i18n.pnotr(result.key()), value = p)
                        }
                    } catch (e: Throwable) {
                        errorsManager.showError(
                            "create-parameter-failed",
                            i18n.ptrl("Failed to create new parameter"),
                            e.message?.let { i18n.pnotr(it) } ?: i18n.ptrl("Couldn't create parameter. Try again later")
                        )
                    }
                }
            }
        }

        override val label: LocalizableString = i18n.ptrl("Create new")
    }

    /**
     * Whitespace-only input such as "   " counts as blank and is rejected.
     */
    private val nameField = TextField(
        labelState = SingleStateFlow(i18n.ptrl("Name")),
        textState = vm.name,
        textTypeState = SingleStateFlow(TextType.General),
        autoFocusState = SingleStateFlow(false),
        weightState = SingleStateFlow(1f),
        placeholderState = SingleStateFlow(null),
        validatorState = SingleStateFlow { input: String ->
            if (input.isBlank()) ValidationResult.Invalid(i18n.ptrl("New environment must have a name"))
            else ValidationResult.Valid
        }
    )

    /**
     * Holds one suggestion list per repository connection id, seeded with the connection's default
     * branch or the literal "default". A null repoConnections gives an empty map and an empty
     * branch section.
     */
    private val branchesFieldsValues = buildMap {
        template.repoConnections?.forEach { rc ->
            put(rc.connection.id, MutableStateFlow(listOf(AutocompleteTextField.ValueItem(rc.defaultBranch ?: "default"))))
        }
    }
    /**
     * Each field shares its suggestion flow with branchesFieldsValues, so writes to that map's
     * flows change the field's suggestions. The !! cannot fail because both maps are built from
     * the same list.
     */
    private val branchesFields = buildMap {
        template.repoConnections?.forEach { rc ->
            val repoConnectionId = rc.connection.id
            val label = rc.connection.name
            put(
                repoConnectionId, AutocompleteTextField(
                    labelState = SingleStateFlow(i18n.pnotr(label)),
                    initialValue = rc.defaultBranch ?: "default",
                    valuesState = branchesFieldsValues[repoConnectionId]!!,
                    weightState = SingleStateFlow(1f),
                    validatorState = SingleStateFlow(null)
                )
            )
        }
    }

    private val branchesSectionContent = buildList {
        template.repoConnections?.forEach { rc ->
            add(branchesFields[rc.connection.id]!!)
        }
    }

    private val branchesSection = SectionField(label = "Repository branches", hasSeparatorState = true, contentState = branchesSectionContent)

    // Personal Parameters
    private val parameterFieldsValues = buildMap {
        // Keyed by parameter label, so two parameters with the same label collapse into one entry.
        // The "Loading…" placeholder carries lastValueId so the previous selection shows before
        // the real values arrive.
        template.personalUserParameters?.parameters?.forEach { pp ->
            val label = pp.label()
            put(label, MutableStateFlow(listOf(ComboBoxField.LabelledValue<String?>(i18n.ptrl("Loading…"), pp.lastValueId))))
        }
    }
    private val parameterFields = buildMap {
        template.personalUserParameters?.parameters?.forEach { pp ->
            val label = pp.label()
            // When the view model has no flow for this label, the field gets a standalone flow
            // that neither the view model nor the combine in init observes.
            val selectedState = vm.personalParameters[label]
            selectedState?.value = pp.lastValueId
            put(
                label, ComboBoxField(
                    labelState = SingleStateFlow(ComboBoxField.Label(i18n.pnotr("$label:"))),
                    selectedValueState = (selectedState ?: MutableStateFlow(pp.lastValueId)),
                    valuesState = parameterFieldsValues[label]!!,
                    filterState = SingleStateFlow(null),
                ).also {
                    // Disabled until the available parameters finish loading; init removes this
                    // modifier on Loaded.
                    it.modifiers.value += FieldModifier.Disabled()
                }
            )
        }
    }

    private val templateNameField = LabelField(text = i18n.ptrl("Template: " + template.name))
    /**
     * Shows a separator only when there are parameter fields; the content is rebuilt whenever a
     * personal parameter selection changes.
     */
    private val parametersSection = SectionField(label = "Personal parameters", hasSeparatorState = parameterFields.isNotEmpty(), contentState = buildParametersFields())

    override val fields = MutableStateFlow<List<UiField>>(
        listOf(
            templateNameField,
            nameField,
            branchesSection,
            parametersSection,
        )
    )
    /**
     * Built from the current vm.isValid value and rebuilt by init on each change, because
     * isEnabled is a snapshot.
     */
    override val actionButtons = MutableStateFlow(buildActionButtons())

    private fun close() {
        pageScope.cancel()
        toolboxUi.hideUiPage(this)
    }

    init {
        isBusy.value = true
        // Loaded with results replaces every combo's options with "Not set" (null) followed by
        // each result; two results give three options. An empty result keeps the "Loading…" list
        // but still enables the fields. Failed keeps them disabled, and other states are ignored.
        pageScope.launch {
            vm.availableParameters.collectLatest { state ->
                when (state) {
                    is LoadingState.Failed -> {
                        parameterFields.values.forEach {
                            it.modifiers.value += FieldModifier.Disabled()
                        }
                    }

                    is LoadingState.Loaded -> {
                        if (state.result.isNotEmpty()) {
                            parameterFieldsValues.values.forEach { loading ->
                                val valuesToAddIds = state.result
                                loading.value = listOf(ComboBoxField.LabelledValue<String?>(i18n.ptrl("Not set"), null)) + valuesToAddIds.map {
                                    ComboBoxField.LabelledValue<String?>(
                                        label = i18n.pnotr(it.key), value = it.id
                                    )
                                }

                            }
                        }
                        parameterFields.values.forEach { pf ->
                            pf.modifiers.value = pf.modifiers.value.filter { it !is FieldModifier.Disabled }
                        }
                    }

                    else -> Unit
                }

            }
        }
        pageScope.launch {
            // Empty branch lists are skipped so existing suggestions stay, and the default branch
            // is left out. For example, [main, dev] with default main suggests only dev.
            vm.repoBranches.collectLatest { branchesMap ->
                branchesMap.forEach { (id, branches) ->
                    if (branches.isNotEmpty()) {
                        val state = branchesFieldsValues[id] ?: return@forEach
                        val defaultBranch = vm.defaultBranches[id] ?: "default"
                        state.value = branches.filterNot { it == defaultBranch }.map { AutocompleteTextField.ValueItem(value = it) }
                    }
                }
            }
        }
        pageScope.launch {
            // Emits whenever any selection changes, so required-parameter error marks are
            // recomputed against the current selections.
            combine(vm.personalParameters.values) { it }.collectLatest {
                parametersSection.contentState.value = buildParametersFields()
            }
        }
        pageScope.launch {
            vm.isValid.collectLatest {
                actionButtons.value = buildActionButtons()
            }
        }
        branchesFields.forEach { (id, field) ->
            pageScope.launch {
                // Fetches matching branches only after 300 ms without typing, and collectLatest
                // cancels a fetch still running when new input arrives. Unlike the collector
                // above, an empty result here clears the suggestions.
                field.contentState.debounce(300.milliseconds).collectLatest { input ->
                    val branches = vm.fetchBranchesForQuery(id, input)
                    val branchesField = branchesFieldsValues[id] ?: return@collectLatest
                    val defaultBranch = vm.defaultBranches[id] ?: "default"
                    branchesField.value =
                        branches.filterNot { it == defaultBranch }.map { AutocompleteTextField.ValueItem(value = it) }
                }
            }
        }
        branchesFields.forEach { (id, field) ->
            pageScope.launch {
                // Connections without an override flow are not mirrored. collect copies every
                // typed value into the override used for creation.
                val overrideState = vm.branchOverrides[id] ?: return@launch
                field.contentState.collect { overrideState.value = it }
            }
        }
    }

    private fun buildActionButtons(): List<RunnableActionDescription> {
        return listOf(object : RunnableActionDescription {
            // The page is not closed by the toolkit; run() closes it itself once creation
            // finishes.
            override val shouldClosePage: Boolean = false
            override fun run() {
                // Runs on pluginScope because close() cancels pageScope, which would otherwise
                // cancel this coroutine. The handler and close() run even when the result is null.
                pluginScope.launch {
                    val result = vm.createEnvironment()
                    afterCreationHandle(result)
                    close()
                }
            }

            // Read once when the button is built; a later validity change takes effect only
            // through the rebuild in init.
            override val isEnabled = vm.isValid.value

            override val label: LocalizableString = i18n.ptrl("Create")
        })
    }

    private fun buildParametersFields(): List<UiField> = buildList {
        parameterFields.entries.forEach { (k, field) ->
            add(field)
            // A required parameter with no selection gets an error modifier; otherwise every
            // LocalizableError modifier is removed from the field.
            if (vm.requiredParams.contains(k) && field.selectedValueState.value == null) {
                field.modifiers.value += FieldModifier.LocalizableError(i18n.ptrl("Fill in required parameter"))
            } else {
                field.modifiers.value = field.modifiers.value.filter { it !is FieldModifier.LocalizableError }
            }
        }
        // Always placed last, after all parameter fields.
        add(CallToActionField(i18n.ptrl("If you do not have suitable parameter"), createParameterAction))
    }

    companion object {
        /**
         * Read when the class loads; a missing resource yields an empty array instead of failing.
         */
        private val branchIcon = EnvParametersPage::class.java.getResource("/branch.svg")?.readBytes() ?: ByteArray(0)
    }

}
