/*
 * Launch method id, label and optional icon; being sealed, every implementation lives in this
 * module and package.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.project.LaunchMethodId

sealed interface LaunchMethodViewState {
  val launchMethodId: LaunchMethodId
  val name: String
  val icon: ImageData?
}
