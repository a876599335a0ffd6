/*
 * Shared helpers for the Space Desktop handlers: one recognises the tool by its id, and one sets
 * appConfig.autoUpdateDisabled in a JSON config file. The writer reads the existing file, or
 * starts from an empty object if there is none. It merges in the flag while keeping every other
 * key, and writes only when the result differs.
 */
package com.jetbrains.toolbox.spaceDesktop

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

fun isSpaceDesktopTool(tool: EphemeralTool): Boolean = tool.toolId == WellKnownApplications.space

/**
 * Expected config file content:
 * {"appConfig": {
 *  "autoUpdateDisabled": <autoUpdateDisabledValue>
 * }}
 *
 * Either creates new config file or modifies the correct value in an existing one.
 */
internal fun FileSystem.applyAutoUpdateDisabledValue(
    spaceDesktopConfigPath: Path,
    autoUpdateDisabledValue: Boolean
) {
    try {
        val oldContent = if (exists(spaceDesktopConfigPath)) {
            source(spaceDesktopConfigPath).buffer().use { it.readUtf8() }
        } else {
            "{}"
        }

        // Throws if the content is not a JSON object; the catch below logs the error and leaves
        // the file untouched.
        val config = Json.parseToJsonElement(oldContent).jsonObject

        val newConfig = JsonObject(config.toMutableMap().apply {
            // A missing appConfig starts empty; an appConfig that is not an object makes
            // jsonObject throw, and the update is skipped.
            val appConfig = get("appConfig") ?: JsonObject(emptyMap())
            val newAppConfig = JsonObject(appConfig.jsonObject.toMutableMap().apply {
                put("autoUpdateDisabled", JsonPrimitive(autoUpdateDisabledValue))
            })

            put("appConfig", newAppConfig)
        })

        // Example: an existing {"appConfig":{"autoUpdateDisabled":true}} asked for true gives an
        // equal object, so nothing is written. A missing file never equals the merged result, so
        // it is created.
        if (config != newConfig) {
            createDirectories(spaceDesktopConfigPath.parent!!)
            sink(spaceDesktopConfigPath).buffer().use { it.writeUtf8(newConfig.toString()) }
        }
    } catch (e: Exception) {
        Logger.error(e) { "Failure when generating or writing a new Space Desktop config with autoUpdateDisabled=$autoUpdateDisabledValue ('$spaceDesktopConfigPath' \u2013 maybe the format of the file is changed), skipping" }
    }
}
