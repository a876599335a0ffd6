package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit

/**
 * Asks whether to install a tool that a link proposed: the tool, its version and download size,
 * Install and Cancel. Without a proposal (the build is gone) it leaves at once.
 */
@Composable
fun ProposeInstall(viewModel: InstallToolViewModelImpl?) {
    val i18n = LocalI18n.current
    if (viewModel == null) {
        LocalNavigator.current.back(force = true)
        return
    }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(2.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ToolIcon(viewModel.icon, size = 6.unit)
        Text(i18n.tr("Install {{toolName}} {{version}}?", "toolName" to viewModel.toolName, "version" to viewModel.toolVersion),
            style = MaterialTheme.typography.h6)
        SecondaryText(i18n.tr("Download size: {{size}}", "size" to viewModel.downloadSize.humanFileSize()))
        Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
            Button(i18n.tr("Cancel"), onClick = viewModel::cancel)
            Button(i18n.tr("Install"), primary = true, onClick = viewModel::install)
        }
    }
}
