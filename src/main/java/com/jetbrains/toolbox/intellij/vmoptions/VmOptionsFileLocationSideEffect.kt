/*
 * A stateless singleton implementing SideEffect, told apart only by its type.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.tools.model.SideEffect

object VmOptionsFileLocationSideEffect: SideEffect
