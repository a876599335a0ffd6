/*
 * On Windows, lists what each detected Visual Studio instance opened lately by reading that
 * instance's ApplicationPrivateSettings.xml under local app data. The CodeContainers.Offline
 * collection holds a JSON array whose entries carry a path (Key) and a LastAccessed time. Each
 * entry becomes a folder project, or, for a file, a project on its parent folder that also names
 * the file. A scan runs once at start and again on every refresh event. Results from all instances
 * are merged by project id.
 */
package com.jetbrains.toolbox.project.vs

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ProjectId
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element

/**
 * The solutions and folders that the installed Visual Studio instances opened lately (their
 * `CodeContainers.Offline` list in `ApplicationPrivateSettings.xml`), found again on each refresh.
 */
class VisualStudioProjectDetector(
    private val visualStudioDetector: VisualStudioDetector,
    private val os: OS.Type,
    private val win32Registry: Win32Registry,
    private val fileSystem: FileSystem,
    private val wellKnownPaths: WellKnownPaths,
    private val clock: Clock,
    projectRefreshTrigger: ProjectRefreshTrigger,
    coroutineScope: CoroutineScope,
) : ProjectDetector {
    private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())
    override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

    init {
        // The first scan is launched without waiting for it, so state stays empty until that scan
        // finishes.
        coroutineScope.launch { scan() }
        // UNDISPATCHED subscribes to refresh events before init returns.
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            projectRefreshTrigger.events.collect { scan() }
        }
    }

    private fun scan() {
        // On other systems the state stays the empty set it started with.
        if (os != OS.Type.Windows) return
        _state.value = visualStudioDetector.detectVisualStudioInstances().flatMap { instance ->
            val settings = wellKnownPaths.localAppData / "Microsoft" / "VisualStudio" / instance.hive / "ApplicationPrivateSettings.xml"
            try {
                if (fileSystem.exists(settings)) recentCodeContainers(settings) else emptyList()
            } catch (e: Exception) {
                Logger.warn(e, "Couldn't read the recent projects of ${instance.displayName}")
                emptyList()
            }
        }.distinctBy { it.project.id }
    }

    private fun recentCodeContainers(settings: Path): List<DetectedProject> {
        // The settings file is parsed into a DOM document from the okio source's input stream.
        val document = fileSystem.read(settings) { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream()) }
        val collections = document.getElementsByTagName("collection")
        // Only the first collection named CodeContainers.Offline is read. An instance without one
        // has no projects.
        val containers = (0 until collections.length).map { collections.item(it) as Element }
            .firstOrNull { it.getAttribute("name") == "CodeContainers.Offline" } ?: return emptyList()
        val values = containers.getElementsByTagName("value")
        // The JSON is the text of the first value element whose name attribute is "value".
        val json = (0 until values.length).map { values.item(it) as Element }
            .firstOrNull { it.getAttribute("name") == "value" }?.textContent ?: return emptyList()
        // JSON that is not an array, or an entry that is not an object, throws here, and scan then
        // drops this whole instance. An entry without Key is only skipped.
        return Json.parseToJsonElement(json).jsonArray.mapNotNull { entry ->
            val path = entry.jsonObject["Key"]?.jsonPrimitive?.contentOrNull?.toPath() ?: return@mapNotNull null
            // A missing or unparsable LastAccessed falls back to the current time from the
            // injected clock.
            val lastAccessed = (entry.jsonObject["Value"] as? JsonObject)?.get("LastAccessed")?.jsonPrimitive?.contentOrNull
                ?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: clock.now()
            // A path that is missing or is a folder is treated as a folder.
            val isFile = fileSystem.metadataOrNull(path)?.isRegularFile == true
            // Example: if C:/src/App/App.sln exists as a file, it gives the name App, the
            // directory C:/src/App and the .sln as the file. The folder C:/src/Lib gives the name
            // Lib with no file. The id is the full path in both cases.
            DetectedProject(
                FileSystemProject(
                    ProjectId(path.toString()),
                    if (isFile) path.name.substringBeforeLast('.') else path.name,
                    IconSet.EMPTY,
                    if (isFile) path.parent ?: path else path,
                    if (isFile) path else null,
                    lastAccessed,
                ),
                listOf(ExternalToolProjectSource(lastAccessed, ExternalToolProjectSource.Tool.VISUAL_STUDIO)),
            )
        }
    }
}
