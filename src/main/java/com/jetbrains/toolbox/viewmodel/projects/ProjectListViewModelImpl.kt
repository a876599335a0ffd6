package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.release
import com.jetbrains.toolbox.viewmodel.tools.impl.toContentMode
import kotlinx.coroutines.flow.StateFlow

/**
 * Fills only content mode and version. requisites stays empty, home and requisitesViewSet stay
 * null, and local counterpart status is NotNeeded.
 */
internal fun ToolDescription.toViewState(i18n: StateFlow<I18n>) =
  InstalledToolViewState.ToolDescriptionViewState(
    contentMode = toContentMode(i18n),
    sortedVersions = release().getFormattedVersion(false),
    requisites = "",
    requisitesViewSet = null,
    home = null,
    localCounterpartStatus = InstalledToolViewState.LocalCounterpartStatus.NotNeeded
  )
