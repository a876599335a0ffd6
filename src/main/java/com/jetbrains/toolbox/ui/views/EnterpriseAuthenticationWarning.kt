/*
 * Shows a warning icon whose tooltip asks the user to log in for the company's approved tools,
 * followed by a "Log in" link that opens the URI the enterprise account provider builds from the
 * given config. sortProviders splits provider view states into bundled and external groups, sorts
 * each, and returns both in a Providers value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

private val wellKnownProviderOrder = listOf<String>()

@Composable
internal fun EnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, iconTint: Color = CrystalPalette.Statuses.yellow.current) {
    val accountManager = LocalAccountManager.current
    val enterpriseAccountProvider = accountManager.enterprise
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    // The same text serves as the tooltip and as the icon's content description, so both say the
    // same thing.
    val errorMessage =
        i18n.tr("Log in to use IDEs, plugins, and configurations approved by {{companyName}}.", "companyName" to actualConfig.companyName)

    TooltipArea(text = errorMessage) {
        Icon(
            key = GatewayImageKeys.warning,
            contentDescription = errorMessage,
            size = 2.25.unit,
            tint = iconTint,
        )
    }

    Spacer(Modifier.width(0.5.unit))

    // initiateLogin runs on each click, not during composition.
    Link(
        i18n.tr("Log in"),
        Modifier.testTag("loginButton"),
        enabled = true,
        onClick = remember(uriHandler, enterpriseAccountProvider, actualConfig) { {
            // The click lambda is remembered with the URI handler, provider and config as keys, so
            // it is rebuilt only when one of them changes.
            uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig))
        } },
    )
}

/**
 * Bundled providers listed in wellKnownProviderOrder sort by their index there. While that list is
 * empty, every provider gets Int.MAX_VALUE and the order falls back to name alone.
 */
private val ProviderSelectorViewState.sortKey: Int
    get() {
        val index = wellKnownProviderOrder.indexOf(id.id)
        // unknown providers should go to the end
        return if (index != -1) index else Int.MAX_VALUE
    }

internal fun sortProviders(providers: List<ProviderSelectorViewState>): Providers {
    // Bundled providers follow the well-known order and then name; external ones are ordered by
    // name only.
    val (bundled, external) = providers.partition { it.isBundled }

    // Name is compared only when two sort keys are equal, so a smaller key always comes first
    // whatever the names.
    val sortedBundled = bundled
        .sortedWith(compareBy(
            { provider -> provider.sortKey },
            { provider -> provider.name }
        ))

    // sortedBy is stable, so external providers with equal names keep their input order.
    val sortedExternal = external.sortedBy { it.name }

    return Providers(sortedBundled, sortedExternal)
}
