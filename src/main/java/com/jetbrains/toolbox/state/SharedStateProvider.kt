package com.jetbrains.toolbox.state

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.util.getApplicationInstallPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Keeps [stateFile] up to date for other programs on the machine: the installed tools, when the
 * tool list was last updated and where tools are installed. The file is rewritten whole, through a
 * temporary file, whenever one of them changes.
 */
class SharedStateProvider(
    toolManager: ToolManager,
    availableToolProvider: AvailableToolProvider,
    settingsManager: SettingsManager,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
    private val stateFile: Path,
    serializersModule: SerializersModule,
) {
    // The tools' extensions are written with the serializers that their channel files use.
    private val json = Json(jsonx) { this.serializersModule = serializersModule }

    @Serializable
    data class SharedState(
        val tools: List<ToolInstance>,
        val toolListUpdatedAt: Instant,
        val installLocation: String,
    )

    val state: StateFlow<SharedState> = combineStates(
        toolManager.model,
        availableToolProvider.state,
        settingsManager.settings,
    ) { model, availableTools, settings ->
        SharedState(
            tools = model.values.mapNotNull { it.toToolInstanceOrNull() },
            toolListUpdatedAt = availableTools.updatedAt,
            installLocation = settings.getApplicationInstallPath().toString(),
        )
    }

    init {
        coroutineScope.launch(Dispatchers.IO) {
            state.collectLatest { write(it) }
        }
    }

    private fun write(state: SharedState) {
        try {
            val temporary = stateFile.parent!!.resolve("${stateFile.name}.tmp")
            fileSystem.createDirectories(stateFile.parent!!)
            fileSystem.write(temporary) { writeUtf8(json.encodeToString(SharedState.serializer(), state)) }
            fileSystem.atomicMove(temporary, stateFile)
        } catch (e: Exception) {
            Logger.warn(e, "Failed to write the shared state to $stateFile")
        }
    }
}
