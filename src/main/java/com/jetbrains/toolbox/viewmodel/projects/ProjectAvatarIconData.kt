/*
 * Icon data for a generated avatar, made from a name and a seed string.
 */
package com.jetbrains.toolbox.viewmodel.projects

data class ProjectAvatarIconData(
  val name: String,
  val avatarSeed: String
) : ProjectIconData
