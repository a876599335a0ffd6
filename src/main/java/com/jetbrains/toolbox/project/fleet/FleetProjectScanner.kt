package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.fleet.core.ShipsStateData
import com.jetbrains.toolbox.fleet.core.fleetCachesDir
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ProjectId
import java.net.URI
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Reads the workspaces that the editor opened lately out of its recent-ships file ([ShipsStateData] as
 * JSON). A ship's params hold the workspace's folder, as a path or a `file:` URI; its meta may name
 * the workspace (`name`) and when it was last opened (`lastOpened`, epoch milliseconds), else the
 * folder's name and the file's modification time stand in.
 */
class FleetProjectScanner(private val fileSystem: FileSystem) {

    val recentShips: Path = fleetCachesDir() / "recentShips.json"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * One project a folder, found through each of [sources]; none when no editor can open them.
     */
    internal fun scanSources(sources: Collection<FleetSource>): Collection<DetectedProject> {
        if (sources.isEmpty()) return emptySet()
        val fileTime = fileSystem.metadataOrNull(recentShips)?.lastModifiedAtMillis ?: return emptySet()
        val ships = try {
            json.decodeFromString(ShipsStateData.serializer(), fileSystem.source(recentShips).buffer().use { it.readUtf8() }).ships
        } catch (e: Exception) {
            Logger.warn(e, "Failed to read the recent ships from $recentShips")
            return emptySet()
        }
        return ships.values.mapNotNull { ship ->
            val config = ship.shipParams.config.trim().ifEmpty { return@mapNotNull null }
            val folder = try {
                (if (config.startsWith("file:")) java.nio.file.Path.of(URI(config)).toOkioPath() else config.toPath()).normalized()
            } catch (e: Exception) {
                Logger.warn(e, "Failed to read the folder of a recent ship from $recentShips")
                return@mapNotNull null
            }
            val lastOpened = Instant.fromEpochMilliseconds(ship.meta["lastOpened"]?.toLongOrNull() ?: fileTime)
            val project = FileSystemProject(
                ProjectId(folder.toString()), ship.meta["name"] ?: folder.name, IconSet.EMPTY, folder, null, lastOpened
            )
            DetectedProject(project, sources.map { source ->
                when (val channelId = source.channelId) {
                    null -> AvailableToolProjectSource(lastOpened, WellKnownApplications.fleet, recentShips, source.versionName)
                    else -> InstalledToolProjectSource(lastOpened, WellKnownApplications.fleet, recentShips, channelId)
                }
            }.toSet())
        }.toSet()
    }
}
