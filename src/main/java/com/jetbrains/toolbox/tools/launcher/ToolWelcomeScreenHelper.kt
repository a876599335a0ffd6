package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * Provides the functionality to open dialogs on the Welcome Screen instance of a tool.
 */
interface ToolWelcomeScreenHelper {
  fun isApplicable(tool: InstalledTool): Boolean

  suspend fun showWelcomeScreenDialog(channel: String, dialog: WelcomeScreenDialog)

  enum class WelcomeScreenDialog {
    NewProject,
    OpenProject,
    VcsCheckout,
    Settings,
    Plugins
  }

  companion object {
    /**
     * A no-op helper that is never applicable and ignores dialog requests. It can stand in where
     * no real helper exists.
     */
    val nullHelper = object : ToolWelcomeScreenHelper {
      override fun isApplicable(tool: InstalledTool) = false
      override suspend fun showWelcomeScreenDialog(channel: String, dialog: WelcomeScreenDialog) {}
    }
  }
}
