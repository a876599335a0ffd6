/*
 * Finds the recent-projects XML files of installed and available IntelliJ-based tools and turns
 * the paths listed in them into DetectedProject values. getRecentProjectsFiles pairs each
 * candidate file path with the tool it belongs to. detectProjectsFromFile then reads one such file
 * through loadXML and getProjectList, and passes each listed path to detectProject. detectProject
 * resolves placeholders, canonicalizes the path under a time limit, locates the .idea folder, and
 * picks a timestamp, a name and icons. A failing project is logged and skipped, while coroutine
 * cancellation is always rethrown.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.image.fileExtension
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import java.io.FileNotFoundException
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.NoSuchFileException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * The only state kept between calls is the configured XML parser factory; the rest comes from the
 * constructor arguments.
 */
class IntelliJProjectScanner(
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val imageManager: ImageManager,
  private val fileSystem: FileSystem,
  private val os: OS.Type,
) {
  // recent projects files need no DTDs, so external entities are never resolved
  private val docFactory = DocumentBuilderFactory.newInstance().apply {
    // With this feature set, any file containing a DOCTYPE makes parse throw, and loadXML catches
    // that and treats the file as having no projects.
    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    isExpandEntityReferences = false
  }

  /**
   * Group 1 is "wsl$" or "wsl." plus any characters up to the next slash, and group 2 is the
   * remainder; for example "//wsl$/Ubuntu/home/u" gives "wsl$" and "Ubuntu/home/u".
   */
  private val WSL_PATH_REGEX = Regex("^//(wsl\\$|wsl\\.[^/]*)/(.*)$")

  /**
   * Limits each canonicalize call in detectProject; when it runs out, that project is dropped.
   */
  private val CANONICALIZATION_TIMEOUT = 1.seconds

  internal suspend fun getRecentProjectsFiles(
    model: Map<ChannelId, ChannelState>,
    availableTools: Map<ApplicationType, ToolWithVersions>,
  ): Collection<RecentProjectsFile> {
    val filesForInstalledTools = getRecentProjectsFilesForInstalledTools(model, availableTools)

    val filesForNotInstalledTools = getRecentProjectFilesForAvailableTools(availableTools)

    // Installed-tool files come from the resolved configuration directory of a channel, and
    // available-tool files come from the default configuration directory of each version's latest
    // build.
    return filesForInstalledTools + filesForNotInstalledTools
  }

  private suspend fun getRecentProjectsFilesForInstalledTools(
    model: Map<ChannelId, ChannelState>,
    availableTools: Map<ApplicationType, ToolWithVersions>,
  ): Set<RecentProjectsFile> {
    val installedToolsFiles = mutableSetOf<RecentProjectsFile>()

    // A channel is skipped silently if its tool is not an InstalledTool, or if it has no instance,
    // no config directory, no matching available tool or no intelliJProperties.
    model.forEach { (channelId, channelState) ->
      val installedTool = channelState.tool as? InstalledTool ?: return@forEach
      val toolInstance = channelState.toToolInstanceOrNull() ?: return@forEach
      val configDirectory = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance) ?: return@forEach
      val toolId = installedTool.toolId
      val availableTool = availableTools[toolId] ?: return@forEach
      val resolvedTool = availableTool.tool ?: return@forEach
      val intellijProperties = resolvedTool.intelliJProperties ?: return@forEach
      // An empty filename set falls back to the single default recentProjects.xml.
      val filenames = intellijProperties.recentProjectsFilenames.takeIf { it.isNotEmpty() } ?: setOf("recentProjects.xml")
      // Each file is <configDir>/options/<filename>, so a config dir /home/u/cfg yields
      // /home/u/cfg/options/recentProjects.xml.
      filenames.forEach { filename ->
        installedToolsFiles.add(
          RecentProjectsFile(
            configDirectory.resolve("options").resolve(filename).normalized(),
            RecentProjectsTool.Installed(toolId = toolId, channelId = channelId)
          )
        )
      }
    }

    return installedToolsFiles
  }
  private fun getRecentProjectFilesForAvailableTools(availableTools: Map<ApplicationType, ToolWithVersions>): Set<RecentProjectsFile> {
    val availableToolsFiles = mutableSetOf<RecentProjectsFile>()

    availableTools.values.forEach { availableTool ->
      val tool = availableTool.tool
      val intellijProperties = tool.intelliJProperties ?: return@forEach
      val allFilesNames: Set<String>? = intellijProperties.recentProjectsFilenames.takeIf { it.isNotEmpty() }
      val filenames = allFilesNames ?: setOf("recentProjects.xml")

      // The return@forEach inside this loop skips only the current version; a version is skipped
      // when its latest build has no IntelliJ properties or its config directory is blank.
      availableTool.versions.forEach { t ->
        val version = t.version
        val buildInfo = t.latestBuild
        val buildIntellijProperties = buildInfo.intelliJProperties ?: return@forEach
        val configDir = buildIntellijProperties.defaultConfigDirectories?.config?.expanded?.takeIf { it.toString().isNotBlank() } ?: return@forEach

        filenames.forEach { filename ->
          availableToolsFiles.add(
            RecentProjectsFile(
              configDir.resolve("options").resolve(filename).normalized(),
              RecentProjectsTool.Available(tool.applicationType, version.majorVersion.name)
            )
          )
        }
      }
    }
    return availableToolsFiles
  }

  /**
   * Returns an empty set when the file is missing, cannot be parsed or lists nothing; otherwise
   * each listed project is tried on its own so that one failure does not stop the rest.
   */
  internal suspend fun detectProjectsFromFile(recentProjects: Path, sources: Collection<RecentProjectsTool>): Collection<DetectedProject> {
    val projectList = getProjectList(recentProjects)
    if (projectList.isEmpty()) return emptySet()

    Logger.info("Detecting IntelliJ projects from '$recentProjects'")
    val detectedProjects = mutableListOf<DetectedProject>()

    for ((project, metaInfo) in projectList) {
      try {
        val detectedProject = detectProject(project, recentProjects, metaInfo, sources)
        if (detectedProject != null) detectedProjects.add(detectedProject)
      } catch (_: NoSuchFileException) {
        // Ignore, project doesn't exist
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.warn(e, "Failed to process project $project")
      }
    }

    return detectedProjects.toSet()
  }

  private suspend fun detectProject(
    project: String,
    path: Path,
    metaInfo: NodeList?,
    sources: Collection<RecentProjectsTool>,
  ): DetectedProject? {
    try {
      // Placeholder substitution can throw, for example on a file path with fewer than two
      // parents; the outer catch turns that into null.
      val fullPath = getFullPath(project, path)

      val canonicalizedPath = try {
        // canonicalize blocks, so it runs in async on Dispatchers.IO, which lets withTimeout stop
        // waiting on it after one second.
        withTimeout(CANONICALIZATION_TIMEOUT) { CoroutineScope(Dispatchers.IO).async { fileSystem.canonicalize(fullPath) }.await() }
      } catch (e: FileNotFoundException) {
        Logger.debug("Failed to canonicalize '$fullPath' because it doesn't exist, generating project stub")
        fullPath
      } catch (e: IOException) {
        Logger.warn("Failed to canonicalize '$fullPath': $e")
        return null
      } catch (e: TimeoutCancellationException) {
        Logger.warn("Failed to canonicalize '$fullPath' in $CANONICALIZATION_TIMEOUT")
        return null
      }

      val normalized = canonicalizedPath.normalized()
      val dotIdea = getDotIdeaFile(normalized)
      // This check only logs; an empty project still goes on to detection.
      if (fileSystem.metadataOrNull(normalized)?.isRegularFile != true && !fileSystem.exists(dotIdea)
        && fileSystem.listOrNull(normalized).isNullOrEmpty()) {
        Logger.info("$project is empty $normalized ${dotIdea.normalized()}")
      }

      // A project with no usable timestamp is dropped, not listed with a guessed time.
      val lastModified = getProjectLastModifiedTime(dotIdea, metaInfo, normalized)
      if (lastModified == null) {
        Logger.info("Cannot detect last modified time for $project")
        return null
      }

      val projectName = getProjectName(normalized, dotIdea)
      val lightIconId = readIconWithPriority("icon", dotIdea)
      val darkIconId = readIconWithPriority("icon_dark", dotIdea)
      // The id is the normalized path string, so entries that resolve to the same location get
      // equal ids.
      val projectInstance = FileSystemProject(ProjectId(normalized.toString()), projectName, IconSet(lightIconId, darkIconId), normalized, null, lastModified)
      // One source is made per tool that lists this file, and each carries the same timestamp and
      // file path.
      val projectSources = sources.map { recentProjectsTool ->
        when (recentProjectsTool) {
          is RecentProjectsTool.Installed -> InstalledToolProjectSource(lastModified, recentProjectsTool.toolId, path, recentProjectsTool.channelId)
          is RecentProjectsTool.Available -> AvailableToolProjectSource(lastModified, recentProjectsTool.toolId, path, recentProjectsTool.majorVersion)
        }
      }.toSet()

      return DetectedProject(projectInstance, projectSources)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.debug(e, "Couldn't process $project")
      return null
    }
  }

  /**
   * $USER_HOME$ becomes the home directory and $APPLICATION_CONFIG_DIR$ the canonical grandparent
   * of the recent-projects file, which is the config directory above "options"; for example
   * "$USER_HOME$/proj" becomes "<home>/proj".
   */
  private fun getFullPath(project: String, path: Path): Path {
    val pathWithUserHome = project.replace("\$USER_HOME\$", StandardPaths.home.toString())
    val pathWithConfigDir = pathWithUserHome.replace("\$APPLICATION_CONFIG_DIR\$", fileSystem.canonicalize(path.parent!!.parent!!).toString())

    // convert WSL paths to UNC paths on Windows
    val finalPath = if (os == OS.Type.Windows) tryConvertWslPath(pathWithConfigDir) else pathWithConfigDir

    return finalPath.toPath()
  }

  @Suppress("NestedBlockDepth")
  internal fun tryConvertWslPath(path: String): String {
    // Match paths starting with //wsl$/ or //wsl.<anything>/ (e.g., //wsl.localhost/)
    // Capture the WSL domain (e.g., "wsl$", "wsl.localhost") and the actual path
    val matchResult = WSL_PATH_REGEX.matchEntire(path)
    if (matchResult != null) {
      val wslDomain = matchResult.groupValues.getOrNull(1)
      val wslPath = matchResult.groupValues.getOrNull(2)
      if (wslDomain != null && wslPath != null) {
        return "\\\\$wslDomain\\$wslPath"
      } else {
        Logger.warn("Couldn't parse WSL path '$path', domain='$wslDomain', path='$wslPath'")
      }
    }
    return path
  }

  /**
   * Tries the sources in order: projectOpenTimestamp from the metadata, then the modification time
   * of .idea/workspace.xml, then the modification time of the project path if it is a regular
   * file; a directory without workspace.xml gives null.
   */
  private fun getProjectLastModifiedTime(dotIdea: Path, metaInfo: NodeList?, normalized: Path): Instant? {
    if (metaInfo != null) {
      val metaInfoTime = getProjectLastModifiedTimeFromMetaInfo(metaInfo)
      if (metaInfoTime != null) return metaInfoTime
    }

    val workspace = dotIdea.resolve("workspace.xml")
    return if (fileSystem.exists(workspace)) {
      fileSystem.metadataOrNull(workspace)?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
    } else {
      val metaData = fileSystem.metadataOrNull(normalized) ?: return null
      if (!metaData.isRegularFile) return null

      val lastModified = metaData.lastModifiedAtMillis ?: return null

      Instant.fromEpochMilliseconds(lastModified)
    }
  }

  private fun getDotIdeaFile(normalized: Path): Path {
    // A path that is not an existing directory, including a missing one, is treated as a file, so
    // /a/proj.ipr uses /a/.idea.
    val projectPath = if (fileSystem.metadataOrNull(normalized)?.isDirectory == true) normalized else normalized.parent!!
    return projectPath.resolve(".idea")
  }

  /**
   * Uses the trimmed contents of .idea/.name if that file exists; otherwise it uses the directory
   * name, or a file name without its last extension, so "proj.ipr" becomes "proj" and a name
   * without a dot stays whole.
   */
  private fun getProjectName(normalized: Path, dotIdea: Path): String {

    val hasName = dotIdea.resolve(".name")
    return if (fileSystem.exists(hasName)) {
      fileSystem.source(hasName).buffer().use {
        it.readUtf8().trim()
      }
    } else if (fileSystem.metadataOrNull(normalized)?.isDirectory == true) {
      normalized.name
    } else {
      normalized.name.substringBeforeLast(".")
    }
  }

  /**
   * Goes through the image types in enum order, trying a file in .idea built from each type's
   * extension and the given name; the first one imageManager converts is returned.
   */
  private suspend fun readIconWithPriority(name: String, dotIdea: Path): ImageId? {
    for (imageType in ImageData.Type.entries) {
      val path = dotIdea.resolve(imageType.fileExtension.appendTo(name))
      val id = imageManager.convert(path) ?: continue
      return id
    }
    return null
  }

  /**
   * Maps each raw path string, with placeholders not yet resolved, to its metadata option nodes,
   * or to null if none. getElementsByTagName matches nested option elements too, but their names
   * match neither case, so they are ignored.
   */
  private fun getProjectList(file: Path): MutableMap<String, NodeList?> {
    val document = loadXML(file) ?: return mutableMapOf()
    val projectsList = mutableMapOf<String, NodeList?>()

    for (option in filterItems(document.getElementsByTagName("option"))) {
      when (option.getAttribute("name")) {
        "additionalInfo" -> {
          for (item in filterItems(option.getElementsByTagName("map"))) {
            filterItems(item.getElementsByTagName("entry"))
              .mapNotNull { entry ->
                val recentProjectMetaInfo = entry.getElementsByTagName("value")
                  .item(0)
                  .let { it as Element }
                  .getElementsByTagName("RecentProjectMetaInfo")
                  .item(0)
                  .let { it as Element }
                // Entries marked hidden="true" are left out here, but a path can still be added
                // with null metadata by a recentPaths list.
                val isHidden = recentProjectMetaInfo.getAttribute("hidden") == "true"
                if (!isHidden) return@mapNotNull entry to recentProjectMetaInfo.getElementsByTagName("option")
                null
              }
              .forEach { entry ->
                val projectPath = entry.first.getAttribute("key")
                projectsList[projectPath] = entry.second
              }
          }
        }

        "recentPaths" -> {
          try {
            val list = option.getElementsByTagName("list").item(0) as Element
            filterItems(list.childNodes).forEach {
              // putIfAbsent keeps metadata already taken from additionalInfo; an additionalInfo
              // block that comes later overwrites a null entry added here.
              projectsList.putIfAbsent(it.getAttribute("value"), null)
            }
          } catch (e: Exception) {
            // A recentPaths option without a list element is logged, and the entries already
            // collected are kept.
            Logger.info(e)
          }
        }
      }
    }

    return projectsList
  }

  /**
   * Returns null for a missing file or any read or parse error, which getProjectList treats as an
   * empty list.
   */
  private fun loadXML(file: Path): Document? {
    return try {
      if (fileSystem.exists(file)) {
        fileSystem.source(file).buffer().use { source ->
          docFactory?.newDocumentBuilder()?.parse(source.inputStream())
        }
      } else {
        null
      }
    } catch (e: Exception) {
      Logger.warn(e, "Failed to read $file")
      null
    }
  }

  /**
   * Keeps only element nodes, dropping text and whitespace nodes, which childNodes at the
   * recentPaths step would otherwise include.
   */
  private fun filterItems(nodes: NodeList): List<Element> =
    (0 until nodes.length)
      .map { i -> nodes.item(i) }
      .filterIsInstance<Element>()

  /**
   * The value is read as epoch milliseconds, so "1000" gives one second after the epoch; a
   * non-numeric value is logged and gives null, which makes the caller fall back to workspace.xml.
   */
  private fun getProjectLastModifiedTimeFromMetaInfo(metaInfo: NodeList): Instant? {
    val lastModifiedTimestamp = filterItems(metaInfo).find { node -> node.getAttribute("name") == "projectOpenTimestamp" }

    if (lastModifiedTimestamp != null) {
      val value = lastModifiedTimestamp.getAttribute("value")
      val timestampMillis = value.toLongOrNull()
      if (timestampMillis != null) {
        return timestampMillis.let { Instant.fromEpochMilliseconds(it) }
      }
      else {
        Logger.error("Failed to parse project open timestamp ${lastModifiedTimestamp.getAttribute("value")}")
        return null
      }
    }

    return null
  }
}
