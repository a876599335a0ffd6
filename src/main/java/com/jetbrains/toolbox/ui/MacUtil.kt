/*
 * Drives AppKit through the Foundation Objective-C bridge. Each public call posts its work to the
 * Swing event thread, where it looks up a class, builds selectors and sends messages. activateApp
 * asks the current NSRunningApplication to activate itself. setDockIconVisibility switches the
 * shared NSApplication between the regular and accessory activation policies.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.interop.Foundation
import com.sun.jna.Pointer
import javax.swing.SwingUtilities

internal object MacUtil {
    /**
     * Activates the application on macOS by using NSRunningApplication's activateWithOptions: method.
     * This is called on the EDT via SwingUtilities.invokeLater.
     */
    fun activateApp() {
        SwingUtilities.invokeLater {
            val cNSRunningApplication = Foundation.getClass("NSRunningApplication")
            val sELcurrentApplication = Foundation.createSelector("currentApplication")
            // Holds the current application instance, which is the receiver of
            // activateWithOptions: on the next line.
            val invoke = Foundation.invoke(cNSRunningApplication, sELcurrentApplication)
            val SEL_activateWithOptions: Pointer = Foundation.createSelector("activateWithOptions:")
            Foundation.invoke(invoke, SEL_activateWithOptions, NSApplicationActivateOptions.ActivateIgnoringOtherWindows.value)
        }
    }

    /**
     * The values are bit flags, so 1 and 2 could be OR-ed together. Here a single flag is passed,
     * as a raw Int.
     */
    enum class NSApplicationActivateOptions(val value: Int) {
        Default(0),
        ActivateAllWindows(1 shl 0),
        @Deprecated("Deprecated in AppKit, have no idea how long it will leave")
        ActivateIgnoringOtherWindows(1 shl 1)
    }

    fun setDockIconVisibility(visible: Boolean) {
        SwingUtilities.invokeLater {
            val cNSApplication = Foundation.getClass("NSApplication")
            val app = Foundation.invoke(cNSApplication, "sharedApplication")
            val sELSetActivationPolicy = Foundation.createSelector("setActivationPolicy:")
            // Under the Accessory policy AppKit shows no Dock icon for the app, while Regular
            // shows one.
            val policy = if (visible) NSApplicationActivationPolicy.Regular else NSApplicationActivationPolicy.Accessory
            Foundation.invoke(app, sELSetActivationPolicy, policy.value)
        }
    }

    private enum class NSApplicationActivationPolicy(val value: Int) {
        Regular(0),
        Accessory(1),
        Prohibited(2);
    }
}
