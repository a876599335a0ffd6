/*
 * An empty object that the icon files extend with cached ImageVector properties.
 */
package com.jetbrains.toolbox.ui.icons

object Gateway
