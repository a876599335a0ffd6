/*
 * Immutable LaunchMethod value pairing its id with an environment id, a name and an optional icon
 * that defaults to null.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.image.ImageData

public data class UriLaunchMethod(
  override val id: LaunchMethodId,
  public val environmentId: String,
  public val name: String,
  public val icon: ImageData? = null,
) : LaunchMethod
