package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

/**
 * The About tab of the local settings: the running build, its links and the log files.
 */
internal class LocalAboutToolboxViewModel(
    private val urlHandler: UrlHandler,
    private val osIntegrationManager: OSIntegrationManager,
) : SettingsViewModel.About {

    override val state: AppVersionState = AppVersionState(
        buildNumber = Build.buildNumber.toString(),
        buildDate = Build.buildDate,
        buildTextToCopy = "Build #${Build.buildNumber}, built on ${Build.buildDate}",
    )

    override fun onLinkClick(link: String) {
        urlHandler.openUrl(link)
    }

    override fun onShowLogFilesClick() {
        osIntegrationManager.openLogFile()
    }

    /**
     * The screen itself navigates to the third-party list, and the navigator records the visit.
     */
    override fun onThirdPartyLinkClick() = Unit
}
