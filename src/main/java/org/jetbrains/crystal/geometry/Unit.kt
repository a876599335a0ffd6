package org.jetbrains.crystal.geometry

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The layout grid step: sizes and paddings are given in units of 8 dp, so 1.5.unit is 12 dp.
 */
private const val UNIT_DP = 8f

val Number.unit: Dp
    get() = (toFloat() * UNIT_DP).dp

/**
 * Short form of [unit].
 */
val Number.u: Dp
    get() = unit

/**
 * Function form of [unit], for callers that write getUnit(1.5).
 */
@JvmName("unitOf")
fun getUnit(value: Number): Dp = value.unit
