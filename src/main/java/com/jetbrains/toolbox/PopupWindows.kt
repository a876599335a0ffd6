/*
 * Declares the popups the app can show. A project popup may take a location.
 */
package com.jetbrains.toolbox

interface PopupWindows {
    fun showProjectPopup(instanceId: String, location: Point? = null)

    fun showDummyPopup()
}
