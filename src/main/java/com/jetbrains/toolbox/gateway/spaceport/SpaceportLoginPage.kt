/*
 * Shows a login page with one URL field and a "Log in" button. Pressing the button normalizes the
 * typed address and asks the auth manager to start a login for that host. It then opens the
 * returned login URL in the desktop browser. The page stays open after the button runs.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.PluginAuthManager
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextFieldMutable
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportLoginConfiguration
import kotlinx.coroutines.flow.StateFlow
import java.net.URI

class SpaceportLoginPage(
    override val svgIcon: SvgIcon,
    private val spaceportAuthManager: PluginAuthManager<SpaceportAccount, SpaceportLoginConfiguration>,
    private val localDesktopManager: LocalDesktopManager,
    val i18n: LocalizableStringFactory
) : UiPage(i18n.ptrl("CodeCanvas Login")) {

    private val host: TextFieldMutable = TextField(i18n.ptrl("CodeCanvas URL"), "", TextType.General, true, 1f, i18n.pnotr("https://codecanvas.example/"), null)

    override val fields: StateFlow<List<UiField>> = SingleStateFlow<List<UiField>>(listOf(host))

    override val actionButtons: StateFlow<List<RunnableActionDescription>> = SingleStateFlow<List<RunnableActionDescription>>(
        listOf(
            object : RunnableActionDescription {
                override val label: LocalizableString = i18n.ptrl("Log in")
                override val shouldClosePage: Boolean = false
                override fun run() {
                    // The field is read when the button is pressed, so later edits take effect on
                    // the next press.
                    val host = normalizeUrl(this@SpaceportLoginPage.host.contentState.value)
                    // The login URL comes from the auth manager; this page only opens it.
                    val loginUrl = spaceportAuthManager.initiateLogin(SpaceportLoginConfiguration(host))
                    localDesktopManager.openUrl(URI(loginUrl).toURL())
                }
            }
        )
    )

    private fun normalizeUrl(rawUrl: String): String {
        var result = rawUrl
        if (!result.startsWith("https://") && !result.startsWith("http://")) {
            result = "https://$result"
        }
        return result.removeSuffix("/")
    }
}
