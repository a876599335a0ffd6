/*
 * Renders a tool's links as a vertical zebra list, each with an icon picked by link type and shown
 * at a shared size. ToolLinks wraps each view-state link in ToolLink inside ToolLinksList, logs a
 * usage counter on every click, and then adds any caller-supplied links. Both ToolLink overloads
 * use the same type-to-icon lookup. HomepageLink builds a homepage view state, while
 * NewOtherVersionsLink navigates inside the app to the versions screen for the current remote
 * environment.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.ToolLinkViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

private val ICON_SIZE = 2.unit

private val LINK_PADDING = 1.5.unit

/**
 * Keys are raw link type strings. A type missing here, such as "reddit", has no entry, so ToolLink
 * falls back to the generic link icon, which is the same icon "other" maps to.
 */
private val iconsByLinkType = mapOf(
    "homepage" to CrystalImageKeys.home,
    "documentation" to CrystalImageKeys.documentation,
    "blog" to CrystalImageKeys.blog,
    "slack" to CrystalImageKeys.slack,
    "twitter" to CrystalImageKeys.x,
    "youtube" to CrystalImageKeys.youTube,
    "feedback" to CrystalImageKeys.feedback,
    "issuetracker" to CrystalImageKeys.issueTracker,
    "whatsnew" to CrystalImageKeys.whatsNew,
    "other" to CrystalImageKeys.link,
)

@Composable
fun ToolLinks(links: List<ToolLinkViewState>, customLinks: (@Composable () -> Unit)? = null) {
    val statisticsManager = LocalStatisticsManager.current

    ToolLinksList {
        links.forEach { link ->
            ToolLink(link) {
                // Each click logs one counter event tagged with the tool id and link type, so
                // opened links can be counted per tool and per kind.
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    tool = link.toolId
                    linkType = link.type
                }
            }
        }

        // Custom links are placed after the listed links inside the same zebra layout, so they get
        // the same padding between rows.
        customLinks?.invoke()
    }
}

@Composable
fun HomepageLink(
    toolId: ApplicationType,
    productName: String,
    url: String,
    onClick: () -> Unit = {}
) {
    val i18n = LocalI18n.current

    ToolLink(
        ToolLinkViewState(
            toolId = toolId,
            type = "homepage",
            text = i18n.tr("{{appName}} homepage", "appName" to productName),
            url = url
        ),
        onClick = onClick
    )
}

@Composable
fun NewOtherVersionsLink(
    toolId: ApplicationType,
    toolName: String,
    enabled: Boolean = true
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val remDevId = LocalRemoteEnvironmentId.current

    Link(
        i18n.tr("Install other versions"),
        leadingIcon = GatewayImageKeys.download,
        leadingIconSize = ICON_SIZE,
        enabled = enabled
    ) {
        // No url is passed here, so the click only changes the in-app screen, carrying the tool id
        // and name over to it.
        navigator.navigate(Screen.NewToolVersions(devEnvironmentId = remDevId, toolId = toolId, toolName = toolName))
    }
}

@Composable
fun ToolLink(link: ToolLinkViewState, external: Boolean = true, onClick: () -> Unit = {}) {
    Link(
        link.text,
        url = link.url,
        leadingIcon = iconsByLinkType[link.type] ?: CrystalImageKeys.link,
        leadingIconSize = ICON_SIZE,
        external = external,
        onClick = onClick
    )
}

@Composable
fun ToolLink(productLink: ProductOverviewAdditionalLink, external: Boolean = true, onClick: () -> Unit = {}) {
    val i18n = LocalI18n.current

    // Both the display name and the URL go through i18n.tr, so the link target is looked up the
    // same way as its text.
    Link(
        i18n.tr(productLink.name),
        url = i18n.tr(productLink.link),
        leadingIcon = iconsByLinkType[productLink.type] ?: CrystalImageKeys.link,
        leadingIconSize = ICON_SIZE,
        external = external,
        onClick = onClick
    )
}

@Composable
fun ToolLinksList(
    modifier: Modifier = Modifier,
    links: @Composable () -> Unit
) {
    VerticalZebra(LINK_PADDING, modifier = modifier) {
        links()
    }
}
