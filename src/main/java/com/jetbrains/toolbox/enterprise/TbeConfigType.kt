/*
 * Koin qualifiers that tell the admin and user config bindings apart.
 */
package com.jetbrains.toolbox.enterprise

import org.koin.core.qualifier.named

object TbeConfigType {

  val ADMIN = named("tbeAdminConfig")
  val USER = named("tbeUserConfig")

}
