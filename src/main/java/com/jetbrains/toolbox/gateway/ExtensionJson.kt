/*
 * Declares a serializable extension descriptor and a few top-level color constants built from
 * BackgroundColors, ThemeColor and Color; the declarations share no state.
 */
@file:JvmName("ExtensionJsonKt")

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import kotlinx.serialization.Serializable

/**
 * Only icon has a default, so input without it decodes with a null icon, while the other four
 * fields must be present.
 */
@Serializable
data class ExtensionJson(
    val id: PluginId,
    val version: BuildNumber,
    val meta: Meta,
    val apiVersion: BuildNumber,
    val icon: DataUrl? = null,
)

val unknownBackgroundColors = BackgroundColors(
    ThemeColor(Color("#FBCCC5"), Color("#492B29")),
    ThemeColor(Color("#F9CDF2"), Color("#512139")),
    ThemeColor(Color("#FBAABE"), Color("#832093")),
    ThemeColor(Color("#FFDBA4"), Color("#372715")),
    ThemeColor(Color("#FBAABE"), Color("#2F2348")),
    ThemeColor(Color("#F9CDF2"), Color("#512139")),
)

/**
 * Holds six two-color entries, like unknownBackgroundColors, but with different values.
 */
val newUnknownBackgroundColors = BackgroundColors(
    ThemeColor(Color("#E2DAEC"), Color("#2C213A")),
    ThemeColor(Color("#E5DBFA"), Color("#211736")),
    ThemeColor(Color("#B898F7"), Color("#532A62")),
    ThemeColor(Color("#CFD8FB"), Color("#152237")),
    ThemeColor(Color("#DAE1EE"), Color("#171B29")),
    ThemeColor(Color("#E5D9FE"), Color("#241833")),
)

val UnknownIslandColors = ThemeColor(
    Color("#ffffff", 0.9f),
    Color("#000000", 0.32f),
)
