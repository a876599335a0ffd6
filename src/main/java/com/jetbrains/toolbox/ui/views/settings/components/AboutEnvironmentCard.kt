/*
 * Renders a settings card with a header holding a log-collection link, above four rows that
 * describe the operating system, CPU and memory, storage, and agent build, all read from an
 * AboutEnvironmentState. Each row passes an icon slot and a text slot to AboutEnvironmentEntry,
 * which lays them out side by side with shared spacing and baseline alignment. Strings are
 * translated through LocalI18n, so these composables must run inside a composition that provides
 * it. The CPU and agent rows cache their built text with remember keyed on their info object,
 * while the storage row rebuilds its text on every recomposition.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.PlatformImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Entry point of the card; the click callback goes unchanged to the header link, so the caller
 * decides what collecting logs does.
 */
@Composable
fun AboutEnvironmentCard(state: AboutEnvironmentState, onShowLogFilesClick: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Header(onShowLogFilesClick = onShowLogFilesClick)
        AboutEnvironmentEntryList(state)
    }

}

@Composable
private fun Header(
    modifier: Modifier = Modifier,
    onShowLogFilesClick: () -> Unit
) {
    val i18n = LocalI18n.current
    HorizontalZebra(
        spacing = getUnit(1),
        modifier = modifier.padding(
            horizontal = getUnit(1),
            vertical = getUnit(0.5)
        )
    ) {
        Text(i18n.tr("About environment"))
        Link(i18n.tr("Collect logs"), onClick = onShowLogFilesClick)
    }
}

@Composable
private fun AboutEnvironmentEntryList(state: AboutEnvironmentState) {
    VerticalZebra(
        spacing = getUnit(1),
        modifier = Modifier.padding(
            horizontal = getUnit(2),
            vertical = getUnit(1.5),
        )
    ) {
        // The rows appear in this fixed order, and each one reads a single field of the state.
        AboutOsEntry(state.os)
        AboutCoreEntry(state.core)
        AboutStorageEntry(state.storage)
        AboutAppEntry(state.agent)
    }
}

@Composable
private fun AboutOsEntry(osInfo: OsInfo) {
    // The icon comes from the OS type through getIcon, and the presentable name is trimmed so
    // surrounding whitespace does not shift the text within the row.
    AboutEnvironmentEntry(
        icon = { modifier ->
            Icon(
                key = osInfo.type.getIcon(),
                contentDescription = null,
                modifier = modifier
            )
        },
        text = { modifier ->
            Text(
                text = osInfo.presentableName.trim(),
                modifier = modifier
            )
        }
    )
}

@Composable
private fun AboutCoreEntry(coreInfo: CoreInfo) {
    val i18n = LocalI18n.current
    AboutEnvironmentEntry(
        icon = {
            Icon(PlatformImageKeys.Cpu, contentDescription = null, modifier = it)
        },
        text = { modifier ->
            val text = remember(coreInfo) {
                // Joins up to three parts with " • ". For cpuArch "x86_64", 8 cores and a non-null
                // ramBytes, the result is the architecture, then "8 cores" in the plural form
                // picked from the count, then the formatted size followed by "RAM". A blank
                // architecture or a null ramBytes drops that part together with its separator.
                buildString {
                    if (coreInfo.cpuArch.isNotBlank()) {
                        append(i18n.tr("{{cpuArch}}", "cpuArch" to coreInfo.cpuArch))
                        append(" • ")
                    }
                    append(i18n.trn("{{count}} core", "{{count}} cores", coreInfo.cpuCores, "count" to coreInfo.cpuCores.toString()))
                    coreInfo.ramBytes?.run {
                        append(" • ")
                        append(i18n.tr("{{ramInBytes}} RAM", "ramInBytes" to this.humanFileSize()))
                    }
                }
            }
            Text(
                text,
                modifier
            )
            coreInfo.lowResourceWarning?.let {
                // The warning icon, with the warning text as its tooltip, is drawn after the text
                // only when lowResourceWarning is non-null; the storage row follows the same
                // pattern.
                TooltipArea(it) {
                    Icon(
                        key = GatewayImageKeys.warning,
                        contentDescription = null
                    )
                }
            }
        }
    )
}

@Composable
private fun AboutStorageEntry(storageInfo: StorageInfo) {
    val i18n = LocalI18n.current
    AboutEnvironmentEntry(
        icon = {
            Icon(PlatformImageKeys.Memory, contentDescription = null, modifier = it)
        },
        text = { modifier ->
            Text(
                i18n.tr(
                    "{{count}} available out of {{total}}",
                    "count" to storageInfo.availableBytes.humanFileSize(),
                    "total" to storageInfo.totalBytes.humanFileSize()
                ),
                modifier
            )
            storageInfo.lowResourceWarning?.let {
                // Both byte counts are formatted through humanFileSize each time this recomposes,
                // because the text is not wrapped in remember.
                TooltipArea(it) {
                    Icon(
                        key = GatewayImageKeys.warning,
                        contentDescription = null
                    )
                }
            }
        }
    )
}

@Composable
private fun AboutAppEntry(agentInfo: AgentInfo) {
    val i18n = LocalI18n.current
    AboutEnvironmentEntry(
        icon = {
            Icon(PlatformImageKeys.Toolbox, contentDescription = null, modifier = it)
        },
        text = { modifier ->
            val text = remember(agentInfo) {
                // Cached per agentInfo, so the translation is rebuilt only when a different agent
                // info arrives.
                i18n.tr(
                    "Agent {{buildNumber}}",
                    "buildNumber" to agentInfo.build
                )
            }
            Text(text, modifier)
        }
    )
}

/**
 * Shared row layout. The slots must apply the modifier they receive, otherwise an icon or text
 * loses its sizing or baseline alignment.
 */
@Composable
private fun AboutEnvironmentEntry(
    icon: @Composable (Modifier) -> Unit,
    text: @Composable (Modifier) -> Unit,
) {
    HorizontalZebra(spacing = getUnit(0.75)) {
        alignedByBaseline {
            // Every icon is sized to getUnit(2) here, which is why the Icon calls in the rows set
            // no size of their own.
            icon(Modifier.size(getUnit(2)))
        }
        text(Modifier.alignByBaseline())
    }
}

/**
 * The when has no else branch, so adding an OS.Type value stops compilation until that value is
 * mapped to an icon.
 */
private fun OS.Type.getIcon(): ImageKey {
    return when (this) {
        OS.Type.Windows -> PlatformImageKeys.Windows
        OS.Type.Linux, OS.Type.Mac -> PlatformImageKeys.Linux
    }
}
