/*
 * Builds the narrow main window's top bar: the app logo on the left, the header content pushed to
 * the right, and a "managed by" row beneath when the enterprise config carries a machine config.
 * NarrowMainHeader reads its services from composition locals and collects the enterprise config,
 * auth state and active account as Compose state, so the bar recomposes whenever any of those
 * emit. ConfigContent receives those states and chooses between an admin link, the plain company
 * name, a sign-in loader and a sign-in warning.
 */
package com.jetbrains.toolbox.ui.views

import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import androidx.compose.material.Text
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.platform.UriHandler
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.body3

@Composable
fun NarrowMainHeader(selfUpdateViewModel: SelfUpdateViewModel, providerSelectorViewModel: ProviderSelectorViewModel) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val i18n = LocalI18n.current
    val gateway = LocalGatewayIntegration.current
    // Delegated with by, so reads give the config itself; a null config means no enterprise setup
    // and shrinks the bar below.
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    val enterpriseAccountProvider = accountManager.enterprise
    // Kept as State objects rather than delegated, so ConfigContent reads .value itself and the
    // read happens inside its own scope.
    val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
    val activeEnterpriseAccount = enterpriseAccountProvider.activeAccount.collectAsState()

    // With no enterprise config the bar is fixed at 6 units tall; otherwise it sizes to its
    // content so the extra row fits.
    TopAppBar(
        modifier = if (enterpriseConfig == null) Modifier.height(6.unit) else Modifier,
        backgroundColor = Color.Transparent,
        contentColor = LocalContentColor.current,
        elevation = 0.unit,
        contentPadding = PaddingValues(),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 2.unit).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                AppLogoImage()
                // weight(1f) gives this row all the width left after the logo, and End arrangement
                // pins its content to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Forces full content alpha, overriding whatever alpha the surrounding app bar
                    // supplies, so the header content is not dimmed.
                    CompositionLocalProvider(LocalContentAlpha provides 1f) {
                        NarrowMainHeaderContent(gateway, providerSelectorViewModel, selfUpdateViewModel, i18n)
                    }
                }
            }
            // Enterprise machine details are shown only when a machine config is present
            enterpriseConfig?.machineConfig?.apply {
                // The managed-by row uses the smaller body3 style.
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
                    // Inside apply, this is the non-null machine config, passed as actualConfig.
                    ConfigContent(activeEnterpriseAccount, i18n, this, enterpriseAuthState, uriHandler, enterpriseAccountProvider, enterpriseConfig)
                }
            }
        }
    }
}

/**
 * The narrow header's "managed by" row under an organization: its name (a link to its page for an
 * admin), a sign-in in progress, or the warning to sign in when there is no valid account.
 */
@Composable
private fun ConfigContent(
    activeEnterpriseAccount: State<ToolboxEnterpriseAccount?>,
    i18n: I18n,
    actualConfig: TbeMachineConfig,
    enterpriseAuthState: State<String?>,
    uriHandler: UriHandler,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    enterpriseConfig: EnterpriseConfig?,
) {
    // The row is indented from the start and lifted 3dp.
    Row(Modifier.fillMaxWidth().padding(start = 59.dp).offset(y = (-3).dp)) {
        // Only a present account whose isAdmin is true gets the link; a null account or a
        // non-admin gets plain text.
        if (activeEnterpriseAccount.value?.isAdmin == true) {
            Text(i18n.tr("managed by") + " ")
            val linkStyle = LocalLinkStyle.current
            // Replaces the first two colours of the current link style with the primary text
            // colour.
            CompositionLocalProvider(
                LocalLinkStyle provides linkStyle.copy(CrystalPalette.General.primaryText, CrystalPalette.General.primaryText)
            ) {
                // An empty browserUrl becomes null through ifEmpty, so both "" and null fall back
                // to tbeServerUrl.
                Link(actualConfig.companyName, url = actualConfig.browserUrl?.ifEmpty { null } ?: actualConfig.tbeServerUrl)
            }
        } else {
            Text(i18n.tr("managed by") + " " + actualConfig.companyName)
        }
        // A non-null auth state means a sign-in is under way.
        if (enterpriseAuthState.value != null) {
            Spacer(Modifier.width(1.unit))
            Loader {
                Text(i18n.tr("Logging in…"))
                // Restarts the login: initiateLogin yields a URI that the handler opens in the
                // browser.
                Link(i18n.tr("Open the browser again"), onClick = {
                    uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig))
                })
            }
        }
        // Without a sign-in in progress or an authorization the config gives, an absent or
        // expired account is asked to sign in.
        val overriddenAuth = enterpriseConfig?.machineConfig?.overriddenAuthorization?.isNotEmpty() == true
        // Worked cases: with no sign-in and no overridden authorization, a null account gives null
        // != false, which is true, so the warning shows. An account with expired = true also shows
        // it. An account with expired = false hides it, as does any non-empty overridden
        // authorization.
        if (enterpriseAuthState.value == null && !overriddenAuth && activeEnterpriseAccount.value?.expired != false) {
            Spacer(Modifier.width(1.unit))
            EnterpriseAuthenticationWarning(actualConfig)
        }
    }
}
