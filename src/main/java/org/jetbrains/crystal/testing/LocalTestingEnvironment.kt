package org.jetbrains.crystal.testing

import androidx.compose.runtime.compositionLocalOf

/**
 * True while the UI runs under UI tests, which turn off what would get in their way.
 */
val LocalTestingEnvironment = compositionLocalOf { false }
