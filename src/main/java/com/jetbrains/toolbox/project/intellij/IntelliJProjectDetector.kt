/*
 * Keeps the IntelliJ projects found in recent-projects files in a state flow fed by four
 * coroutines. One turns each change of installed or available tools into the list of
 * recent-projects files, watches them and stores the list in files. Each new list triggers a scan
 * through collectLatest. The other two trigger a scan when a listed file changes and on every
 * refresh event. A scan groups the files by path, so each file is read once for all the tools that
 * share it.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The projects in the recent-projects files of the IDEs: of the installed ones, and of the
 * available ones at their default config folders. Scans again when the tools change, when a
 * recent-projects file changes, and on a refresh.
 */
class IntelliJProjectDetector(
    availableTools: StateFlow<AvailableTools>,
    private val scanner: IntelliJProjectScanner,
    toolManager: ToolManager,
    private val fileSystemWatcher: FileSystemWatcher,
    projectRefreshTrigger: ProjectRefreshTrigger,
    coroutineScope: CoroutineScope,
) : ProjectDetector {
    private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())
    override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

    private val files = MutableStateFlow<Collection<RecentProjectsFile>>(emptySet())

    init {
        coroutineScope.launch {
            combine(toolManager.model, availableTools) { model, available -> scanner.getRecentProjectsFiles(model, available.tools) }
                .collect { found ->
                    fileSystemWatcher.watch(*found.map { it.path }.distinct().toTypedArray())
                    files.value = found
                }
        }
        // UNDISPATCHED runs the coroutine up to its first suspension at once, so the collector is
        // subscribed to watcher events before init returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            fileSystemWatcher.events.collect { event ->
                if (files.value.any { it.path == event.file }) scan()
            }
        }
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            projectRefreshTrigger.events.collect { scan() }
        }
        coroutineScope.launch {
            // collectLatest cancels a scan still in progress, at its next suspension, when the
            // file list changes again, and then scans the new list.
            files.collectLatest { scan() }
        }
    }

    private suspend fun scan() {
        _state.value = files.value.groupBy({ it.path }, { it.tool }).flatMap { (path, tools) ->
            try {
                scanner.detectProjectsFromFile(path, tools)
            } catch (e: Exception) {
                Logger.debug(e) { "Couldn't read recent projects from $path" }
                emptyList()
            }
        }
    }
}
