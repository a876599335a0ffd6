package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.SecondaryText

/**
 * Asks to confirm the uninstall of [info]'s tool; nothing shows while [info] is null. The tool is
 * first asked whether it can go: while it can't (it runs, its files are in use) the dialog says
 * why and Uninstall stays off.
 */
@Composable
fun UninstallToolDialog(
    info: NewToolUninstallInfo?,
    canUninstall: suspend () -> UninstallResult,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (info == null) return
    val i18n = LocalI18n.current
    var check by remember(info) { mutableStateOf<UninstallResult?>(null) }
    LaunchedEffect(info) { check = canUninstall() }
    val result = check
    Dialog(
        primaryButton = i18n.tr("Uninstall"),
        onPrimaryAction = { onConfirm() },
        enabled = result == UninstallResult.Success,
        danger = true,
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = { onDismiss() },
        titleContent = { Text(i18n.tr("Uninstall {{toolName}}?", "toolName" to info.toolName)) },
    ) {
        when {
            result == null -> SecondaryText(i18n.tr("Checking whether the tool can be uninstalled…"))
            result != UninstallResult.Success -> SecondaryText(result.localize(info.toolName, i18n))
            else -> SecondaryText(i18n.tr("The tool's files will be removed. Its settings and projects stay."))
        }
    }
}
