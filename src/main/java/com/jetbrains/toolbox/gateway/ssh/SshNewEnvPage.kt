/*
 * Builds the form that adds an SSH connection: one autocomplete field, an error row below it on
 * failure, and a Connect action that is also the default button. recalculateItems fills the
 * field's suggestions and remembers what each key connects to. connect uses the remembered
 * endpoint for a picked suggestion, or else parses the typed text. It then hands the endpoint to
 * the createEnvironment callback, whose start and finish callbacks drive the busy flag, the error
 * row and closing the page.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.ssh.autocompletion.AutocompletionData
import com.jetbrains.toolbox.gateway.ssh.autocompletion.SshAutocompletionProvider
import com.jetbrains.toolbox.gateway.ssh.autocompletion.SshCacheAutocompletionProvider
import com.jetbrains.toolbox.gateway.ssh.autocompletion.toAutocompletionProviders
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.OpenSshImportedConfigsProviderFactory
import com.jetbrains.toolbox.gateway.ssh.hints.IdePathsService
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import okio.FileSystem

/**
 * The page that adds an SSH connection: one field takes `user@host -p port -i key -F config`, with
 * the recent connections and the imported configurations to pick from; the connection is
 * validated before it is added.
 */
class SshNewEnvPage(
  private val toolboxUi: ToolboxUi,
  override val svgIcon: SvgIcon,
  private val sshCacheAutocompletionProvider: SshCacheAutocompletionProvider,
  private val openSshImportedConfigsProviderFactory: OpenSshImportedConfigsProviderFactory,
  private val intellijImportProvider: ImportedSshConfigProvider,
  private val sshConfigPathProvider: SshConfigPathProvider,
  private val idePathsService: IdePathsService,
  private val json: Json,
  private val createEnvironment: (String, Endpoint, () -> Unit, (String, EnvironmentError?) -> Unit, Boolean) -> Job,
  private val refreshHints: () -> Unit,
  private val fileSystem: FileSystem,
  private val pluginScope: CoroutineScope,
  private val i18n: LocalizableStringFactory,
) : UiPage(MutableStateFlow(i18n.ptrl("New SSH connection"))) {

  /**
   * True from createEnvironment's start callback until its finish callback.
   */
  private val busy = MutableStateFlow(false)

  /**
   * What each suggested value connects to, and what to do once its environment is created.
   */
  private var suggestions: Map<String, AutocompletionData> = emptyMap()

  /**
   * The validator only rejects blank text; whether the text parses as a connection is checked in
   * connect.
   */
  private val connectionField = AutocompleteTextField(
    i18n.ptrl("Connection, e.g. user@host:22 or ssh -p 22 user@host"),
    "",
    emptyList(),
    null,
  ) { text -> if (text.isBlank()) ValidationResult.Invalid(i18n.ptrl("Enter a connection")) else ValidationResult.Valid }

  /**
   * The error row is added only when there is error text; null leaves just the field.
   */
  private fun pageFields(errorText: LocalizableString?): List<UiField> =
    listOfNotNull(connectionField, errorText?.let { ValidationErrorField(it) })

  override val fields: MutableStateFlow<List<UiField>> = MutableStateFlow(pageFields(null))

  override val isBusyCreatingNewEnvironment: StateFlow<Boolean> = busy

  private val connectAction = object : RunnableActionDescription {
    override val label: LocalizableString = i18n.ptrl("Connect")
    override fun run() = connect()
  }

  // The form shows only its action buttons; Enter in the field runs the default one.
  override val actionButtons: StateFlow<List<ActionDescription>> = MutableStateFlow(listOf(connectAction))

  override val defaultButton: StateFlow<ActionDescription?> = MutableStateFlow(connectAction)

  /**
   * Rebuilds the suggestions: the connections entered before, then those of the IDEs' and the
   * ssh config's imports, grouped under their providers' names.
   */
  fun recalculateItems() {
    val providers: List<SshAutocompletionProvider> = listOf(sshCacheAutocompletionProvider) +
      intellijImportProvider.toAutocompletionProviders(idePathsService) +
      openSshImportedConfigsProviderFactory.create(sshConfigPathProvider.configPath).toAutocompletionProviders(idePathsService)
    // When two providers offer the same key, associate keeps the last one, so an imported entry
    // overrides a cached entry with the same text.
    suggestions = providers.flatMap { it.autocompletions.entries }.associate { it.key to it.value }
    connectionField.valuesState.value = providers.flatMap { provider ->
      val group = AutocompleteTextField.ItemGroup(provider.name)
      provider.autocompletions.keys.map { key ->
        val onDelete = if (provider.canDelete()) object : RunnableActionDescription {
          override val label: LocalizableString = i18n.ptrl("Remove")
          override fun run() {
            provider.delete(key)
            recalculateItems()
          }
        } else null
        AutocompleteTextField.ValueItem(key, group, onDelete)
      }
    }
  }

  private fun showError(text: LocalizableString?) {
    fields.value = pageFields(text)
  }

  /**
   * Adds the environment for [endpoint] under [text] without going through the form (test access).
   */
  fun addNewEnvironment(text: String, endpoint: Endpoint): Job = createEnvironment(text, endpoint, {}, { _, _ -> }, true)

  private fun connect() {
    // Trimmed so the suggestion lookup and the parser see the same text; blank input does nothing.
    val text = connectionField.contentState.value.trim()
    if (text.isEmpty()) return
    val suggestion = suggestions[text]
    // A picked suggestion's info is used as is when it is already an Endpoint, otherwise copied
    // field by field; only text matching no suggestion is parsed, and a parse failure shows its
    // reason and returns before anything is created.
    val endpoint = suggestion?.info?.let { info ->
      info as? Endpoint ?: Endpoint(
        host = info.host,
        port = info.port,
        userName = info.userName,
        shouldUseSystemSshAgent = info.shouldUseSystemSshAgent,
        privateKeyPaths = info.privateKeyPaths,
        sshConfigPath = info.sshConfigPath,
      )
    } ?: when (val result = EndpointFactory.create(text)) {
      is EndpointCreationResult.Success -> result.connectionInfo
      is EndpointCreationResult.Failure -> {
        showError(i18n.pnotr(result.reason))
        return
      }
    }
    // Clears an earlier error before the new attempt.
    showError(null)
    createEnvironment(
      text,
      endpoint,
      { busy.value = true },
      { environmentId, environmentError ->
        busy.value = false
        // On failure the text stays for another try; on success the suggestion's own follow-up
        // runs with the new id, the field is emptied, hints are refreshed and the page closes.
        if (environmentError != null) {
          showError(environmentError.localized)
        } else {
          suggestion?.onCreate?.invoke(environmentId)
          connectionField.contentState.value = ""
          refreshHints()
          toolboxUi.hideUiPage(this)
        }
      },
      true,
    )
  }
}
