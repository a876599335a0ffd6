package com.jetbrains.toolbox

/**
 * System properties that every process of the app sets before anything else reads them.
 */
object CommonApplicationSetup {
    fun setupSystemProperties() {
        // The log format names the version of the running build.
        System.setProperty("TOOLBOX_VERSION", Build.buildNumber.toString())
    }
}
