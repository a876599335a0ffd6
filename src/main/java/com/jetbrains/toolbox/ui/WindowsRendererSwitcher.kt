/*
 * Queries WMI for the machine's video controllers and tests each built-in rule against each
 * controller, running the rule's settings change when it matches. The single rule switches the
 * internal graphics API to OpenGL when Default or Direct3D is selected and an Intel GPU reports
 * one of two listed driver versions. Enumeration and rule application start once, from the
 * constructor, on the supplied coroutine scope.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.sun.jna.platform.win32.COM.WbemcliUtil
import com.sun.jna.platform.win32.Ole32
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class WindowsRendererSwitcher(
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) {
    /**
     * Each rule's match reads the current graphics API on every call, so a user who has chosen any
     * API other than Default or Direct3D is left unchanged.
     */
    private val rules = listOf(
        Rule(
            name = @Suppress("ktlint")
                "TBX-15013: Switching Direct3D renderer to OpenGL for Intel 32.0.101.6556 and 6557 drivers",
            match = { gpu ->
                val graphicsApi: GraphicsApi = settingsManager.settings.value.internal.graphicsApi
                (graphicsApi == GraphicsApi.Default || graphicsApi == GraphicsApi.Direct3D) &&
                        gpu.name.contains("Intel") &&
                        (gpu.driverVersion == "32.0.101.6556" || gpu.driverVersion == "32.0.101.6557")
            },
            apply = {
                settingsManager.updateInternalSettings { internalSettings ->
                    internalSettings.copy(graphicsApi = GraphicsApi.OpenGL)
                }
            }
        )
    )

    init {
        coroutineScope.launch {
            applyRules()
        }
    }

    /**
     * Every rule is checked against every controller, so a rule's apply runs once for each
     * controller it matches; two matching GPUs call it twice.
     */
    fun applyRules() {
        val gpus = getVideoControllers()
        Logger.info("GPUs: $gpus")
        for (rule in rules) {
            for (gpu in gpus) {
                if (rule.match(gpu)) {
                    Logger.info("Applying rule '${rule.name}'. Matched GPU: $gpu")
                    rule.apply()
                }
            }
        }
    }

    fun getVideoControllers(): List<VideoController> {
        return buildList {
            try {
                // COM must be initialized on this thread before the WMI query, and the finally
                // block pairs it with CoUninitialize even when the query throws.
                Ole32.INSTANCE.CoInitializeEx(null, 0)
                val wmi = WbemcliUtil.WmiQuery(
                    "Win32_VideoController",
                    VideoController.Property::class.java
                )
                val result = wmi.execute()
                for (i in 0 until result.resultCount) {
                    val gpu = VideoController(
                        name = result.getValue(VideoController.Property.Name, i).toString(),
                        driverVersion = result.getValue(VideoController.Property.DriverVersion, i).toString(),
                    )
                    add(gpu)
                }
            } catch (e: Exception) {
                // On any failure the error is logged and the controllers gathered so far are
                // returned, possibly none, so no rule then matches.
                Logger.warn(e, "Failed to enumerate video controllers")
            } finally {
                Ole32.INSTANCE.CoUninitialize()
            }
        }
    }

    class Rule(
        val name: String,
        val match: (VideoController) -> Boolean,
        val apply: () -> Unit,
    )

    data class VideoController(
        val name: String,
        val driverVersion: String,
    ) {
        /**
         * The enum constant names are the Win32_VideoController properties that the WMI query
         * fetches and that getValue reads back per row.
         */
        enum class Property {
            Name, DriverVersion
        }
    }
}
