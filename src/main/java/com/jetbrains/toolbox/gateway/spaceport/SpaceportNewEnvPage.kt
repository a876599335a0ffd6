/*
 * Lets the user pick an environment template from a rich combo box and either create an
 * environment from it directly or open a parameter page for it. NewEnvPageVm owns all the state as
 * flows. The init block starts template loading and subscribes to those flows, rebuilding the
 * combo values and the field list whenever any of them changes. Action buttons are rebuilt on
 * busy-state changes and before the page is shown. Creation results, including null, are passed to
 * afterCreationHandle, which is also handed on to the parameter page.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.IconField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SpaceportNewEnvPage(
    private val pluginScope: CoroutineScope,
    private val actions: SpaceportActions,
    private val currentAccount: StateFlow<SpaceportAccount?>,
    private val settingsStore: CodeCanvasSettings,
    private val errorsManager: CodeCanvasErrorManager,
    private val dialogService: DialogService,
    private val logger: Logger,
    private val toolboxUi: ToolboxUi,
    private val i18n: LocalizableStringFactory,
    private val afterCreationHandle: (DevEnvCreationResult?) -> Unit,
) : UiPage(title = i18n.ptrl("New Environment")) {

    override val isBusy: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Holds whatever notifier setActionErrorNotifier last received; passing null clears it.
     */
    private var errorNotifier: ((Throwable) -> Unit)? = null

    /**
     * Single source of page state; every update method below reads its flows' current values
     * rather than the emitted ones.
     */
    private val vm = NewEnvPageVm(currentAccount, actions, settingsStore, logger, errorsManager, pluginScope, i18n)

    /**
     * Starts with no values; updateDevConfigField fills and re-selects entries each time templates
     * change.
     */
    private val devConfigField = RichComboBoxFieldV2<Template>(
        name = i18n.ptrl("Select template"),
        applyButtonText = null,
        predefinedValues = emptyList(),
        filterTextFieldPlaceholder = i18n.ptrl("Filter by name")
    )

    override val fields: MutableStateFlow<List<UiField>> = MutableStateFlow(emptyList())

    override val actionButtons: MutableStateFlow<List<ActionDescription>> = MutableStateFlow(emptyList())

    init {
        // Loads in a separate coroutine so construction returns immediately while isLoading drives
        // the "Loading" label.
        pluginScope.launch { vm.loadTemplates() }
        // Refresh the page whenever any of the view-model states changes
        pluginScope.launch {
            // The combined values are ignored; any emission from the seven flows only acts as a
            // trigger to redraw from current state.
            combine(
                listOf(
                    vm.templates, vm.selectedTemplate, vm.isLoading, vm.isBusy,
                    vm.creatingInProgress, vm.requiredParametersAreSet, vm.canCreateEnvironment
                )
            ) { it }.collectLatest {
                updateDevConfigField()
                updateFields()
            }
        }
        // Draws once immediately, before any flow emits. Create's label and enabled state are
        // getters, so only structural changes need a rebuild.
        pluginScope.launch {
            updateFields()
            updateActionButtons()
            vm.isBusy.collectLatest { updateActionButtons() }
        }
    }

    /**
     * A missing classpath resource yields an empty byte array instead of failing.
     */
    private val repoFolderIcon = SpaceportNewEnvPage::class.java.getResource("/folder.svg")?.readBytes() ?: ByteArray(0)
    private val branchIcon = SpaceportNewEnvPage::class.java.getResource("/branch.svg")?.readBytes() ?: ByteArray(0)

    private fun updateDevConfigField() {
        val devConfigs = vm.templates.value
        // A null or empty list clears the values but leaves the selected value as it was.
        if (devConfigs.isNullOrEmpty()) {
            devConfigField.valuesState.value = emptyList()
            return
        }

        // The assignment applies only to the fallback branch. If the current selection's id is
        // still in the new list, the old object stays selected. Otherwise the stored preset id is
        // tried, then the first template. Example: current id "a" is gone and preset "b" exists,
        // so "b" is selected.
        val current = devConfigField.selectedValueState.value
        current?.let { selected -> devConfigs.find { it.id == selected.id } }
            ?: (settingsStore.getTemplatePreset()?.let { preset -> devConfigs.find { it.id == preset } }
                ?: devConfigs.firstOrNull()).also {
                devConfigField.selectedValueState.value = it
            }

        // Each entry shows the template name and carries the template itself as payload. It
        // renders one row per repository connection followed by one IDE row.
        devConfigField.valuesState.value = devConfigs.map { config ->
            val repositories = config.repoConnections?.map {
                // Repository row: folder icon and connection name, then branch icon and default
                // branch, with "default" when none is set. Only the name cell gets
                // RowFieldSettings.
                RowGroup(
                    RowGroup.RowField(
                        RowGroup(
                            RowGroup.RowField(IconField(SvgIcon(repoFolderIcon, SvgIcon.IconType.Masked))),
                            RowGroup.RowField(LabelField(i18n.pnotr(it.connection.name)))
                        ),
                        RowGroup.RowFieldSettings(1.0f, false)
                    ),
                    RowGroup.RowField(
                        RowGroup(
                            RowGroup.RowField(IconField(SvgIcon(branchIcon, SvgIcon.IconType.Masked))),
                            RowGroup.RowField(LabelField(i18n.pnotr(it.defaultBranch ?: "default")))
                        )
                    )
                )
            } ?: emptyList()
            // listOfNotNull drops the IDE icon when ideMapping has no entry for the type id, and
            // the secondary version label when version is null.
            RichComboBoxFieldV2.Value(
                i18n.pnotr(config.name),
                config,
                repositories + RowGroup(
                    *listOfNotNull(
                        RowGroup.RowField(
                            RowGroup(
                                *listOfNotNull(
                                    ideMapping[config.ide.ideType.id]?.icon?.let {
                                        RowGroup.RowField(IconField(SvgIcon(it)))
                                    },
                                    RowGroup.RowField(LabelField(i18n.pnotr(config.ide.ideType.names.backendFullName)))
                                ).toTypedArray()
                            )
                        ),
                        config.ide.version?.let {
                            RowGroup.RowField(
                                LabelField(
                                    it.presentationString(),
                                    LabelStyleType.Secondary
                                )
                            )
                        }
                    ).toTypedArray()
                )
            )
        }
    }

    /**
     * Three states: loading shows only a label, no templates shows a message, otherwise the combo
     * box plus optional link and validation error.
     */
    private fun updateFields() {
        if (vm.isLoading.value) {
            fields.value = listOf(
                LabelField(
                    i18n.ptrl("Loading templates…")
                )
            )
            return
        }
        updateDevConfigField()
        fields.value = if (devConfigField.valuesState.value.isEmpty()) {
            listOf(LabelField(i18n.ptrl("There are no templates available")))
        } else {
            // The link appears only when both an account and a selected template id exist. The URL
            // joins the account's instance URL with the template id.
            val configureOnCodeCanvas = currentAccount.value?.let { account ->
                vm.selectedTemplate.value?.id?.let { templateId ->
                    LinkField(
                        text = i18n.ptrl("Configure on CodeCanvas"),
                        url = "${account.instanceUrl}/all-ns/rd/?new=true&new-env-template=${vm.selectedTemplate.value?.id}"
                    )
                }
            }
            val parametersValidationError = ValidationErrorField(i18n.ptrl("Required parameters are not provided"))
            // The validation error is appended only while vm reports required parameters as unset.
            listOfNotNull(
                devConfigField,
                configureOnCodeCanvas,
                if (vm.requiredParametersAreSet.value) null else parametersValidationError
            )
        }
    }

    /**
     * No buttons when the combo box is empty. Otherwise Create is always present and Configure is
     * added if a template is selected at rebuild time.
     */
    private fun updateActionButtons() {
        actionButtons.value = when {
            devConfigField.valuesState.value.isEmpty() -> {
                listOf()
            }

            else -> {
                buildList<ActionDescription> {
                    add(object : RunnableActionDescription {
                        override fun run() {
                            // With no selected template the click is ignored. Creation runs in the
                            // plugin scope, and its result is passed on even when null.
                            val devConfig = vm.selectedTemplate.value ?: return
                            pluginScope.launch { afterCreationHandle(vm.createEnvironment(devConfig)) }
                        }

                        // Evaluated on every read, so the label follows creatingInProgress without
                        // rebuilding the button list.
                        override val label: LocalizableString
                            get() = if (vm.creatingInProgress.value) {
                                i18n.ptrl("Creating…")
                            } else {
                                i18n.ptrl("Create")
                            }

                        override val isEnabled: Boolean
                            get() = vm.canCreateEnvironment.value
                    })

                    // Checked only when the list is rebuilt. A selection made later shows
                    // Configure after the next isBusy change or beforeShow.
                    if (vm.selectedTemplate.value != null) {
                        add(object : RunnableActionDescription {
                            override val label: LocalizableString = i18n.ptrl("Configure")

                            override fun run() {
                                // Clicking with no current account does nothing.
                                val account = currentAccount.value ?: return
                                // The parameter page receives a read-only view of the
                                // selected-template flow, so it tracks the same selection as this
                                // page.
                                toolboxUi.showUiPage(
                                    EnvParametersPage(
                                        vm.selectedTemplate.asStateFlow(),
                                        pluginScope,
                                        toolboxUi,
                                        dialogService,
                                        actions,
                                        account,
                                        errorsManager,
                                        logger,
                                        i18n,
                                        afterCreationHandle
                                    )
                                )
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Redraws from current vm state each time the page is about to appear, covering changes made
     * while it was hidden.
     */
    override fun beforeShow() {
        updateFields()
        updateActionButtons()
    }

    override fun setActionErrorNotifier(notifier: ((Throwable) -> Unit)?) {
        errorNotifier = notifier
    }

    /**
     * Page icon. An empty byte array is used if the logo resource is missing.
     */
    override val svgIcon: SvgIcon =
        SvgIcon(SpaceportNewEnvPage::class.java.getResource("/codecanvas-logo.svg")?.readBytes() ?: ByteArray(0))
}
