package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperTool

interface ReSharperInstaller {
  suspend fun install(reSharperTool: ReSharperTool)
  suspend fun uninstall(reSharperTool: ReSharperTool)
  suspend fun getWizardArguments(reSharperTool: ReSharperTool): List<String>
}
