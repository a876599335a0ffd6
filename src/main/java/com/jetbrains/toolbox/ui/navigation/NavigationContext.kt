/*
 * Records a navigation's source and target screens and the UI generator behind it.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.fus.FusEnums

data class NavigationContext(val from: Screen, private val to: Screen, val generator: FusEnums.UIGenerator)
