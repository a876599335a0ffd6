/*
 * Immutable snapshot of the third-party library list that the view model exposes for display.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary

data class ThirdPartyLibrariesUiState(
    val thirdPartyLibraries: List<ThirdPartyLibrary>
)
