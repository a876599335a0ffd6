package com.jetbrains.toolbox.ui.views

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
    // A null config means no enterprise setup, which collapses the bar and hides the machine
    // details.
    val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
    val enterpriseAccountProvider = accountManager.enterprise
    // The auth state and active account stay as State objects and are handed on unread, so their
    // values are read inside ConfigContent.
    val enterpriseAuthState = enterpriseAccountProvider.authState.collectAsState()
    val activeEnterpriseAccount = enterpriseAccountProvider.activeAccount.collectAsState()

    // The bar is pinned to 6 units tall only when there is no enterprise config; otherwise it
    // sizes to its content so the machine details below the logo row can fit. A transparent
    // background and zero elevation let the bar blend into the surface behind it.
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
                // The weight gives this row all the width left after the logo, and End pushes its
                // content to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Full alpha here overrides the reduced content alpha that TopAppBar applies
                    // to its children.
                    CompositionLocalProvider(LocalContentAlpha provides 1f) {
                        AlphaContent(gateway, providerSelectorViewModel, selfUpdateViewModel, i18n)
                    }
                }
            }
            // Enterprise machine details are shown only when a machine config is present
            enterpriseConfig?.machineConfig?.apply {
                // Everything ConfigContent draws defaults to body3.
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
                    ConfigContent(activeEnterpriseAccount, i18n, this, enterpriseAuthState, uriHandler, enterpriseAccountProvider, enterpriseConfig)
                }
            }
        }
    }
}
