/*
 * Shared UI sizes and the issue-report URL, computed once when the file loads; the paddings use
 * the crystal unit scale, the rest use dp.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.generateReportIssueUrl

import org.jetbrains.crystal.geometry.unit

val REPORT_ISSUE_URL = generateReportIssueUrl()

val TRAY_WIDGET_WIDTH = 440.dp
val TRAY_WIDGET_HEIGHT = 700.dp

val APP_HORIZONTAL_PADDING = 3.unit
val APP_VERTICAL_PADDING = 2.unit

val APP_FULL_WIDE_WINDOW_HEADER_HEIGHT: Dp = 30.dp

val APP_FULL_WINDOW_WIDTH: Dp = 800.dp

val APP_FULL_WINDOW_HEIGHT: Dp = 800.dp
