package com.jetbrains.toolbox.extension.registration

/**
 * Makes the app's native messaging host known to one browser, or forgets it.
 */
interface NativeMessagingHostRegistrar {
    fun register()
    fun deregister()
}
