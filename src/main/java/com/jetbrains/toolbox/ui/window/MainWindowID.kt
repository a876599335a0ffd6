/*
 * Singleton identifier for the main window, a WindowID keyed "MainWindow".
 */
package com.jetbrains.toolbox.ui.window

object MainWindowID : WindowID("MainWindow")
