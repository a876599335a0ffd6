/*
 * Shows a subscription's overview from a view model state flow, drawing a loader while the state
 * is null. Otherwise it shows a titled view whose body comes from a stateless composable that
 * takes the resolved state. That body is a scrollable column: the subscription icon and localized
 * description, then each tool category with its tools, then a call-to-action link. Each tool row
 * chooses between an external link and plain text according to the kind of its overview access,
 * and marks installed tools. All localized values are resolved through the i18n instance read from
 * the composition local.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * A subscription's page: what it includes, its tools by category (which of them are installed),
 * and the link to get it.
 */
@Composable
fun Subscription(viewModel: SubscriptionOverviewViewModel) {
    val state by viewModel.state.collectAsState()
    // The elvis with return ends this composable right after drawing the loader, because Loader()
    // returns Unit and so fits as the return value.
    val current = state ?: return Loader()
    View(viewTitle = ViewTitle(notr(current.name))) {
        SubscriptionView(current)
    }
}

/**
 * Takes an already resolved state rather than the view model, so it reads no flow and draws
 * exactly what it is given.
 */
@Composable
internal fun SubscriptionView(state: SubscriptionOverviewViewState) {
    val i18n = LocalI18n.current
    VerticalScrollableLayout(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(1.5.unit)) {
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                ToolIcon(state.icon, size = 4.unit)
                Text(state.description.localize(i18n))
            }
            // Categories and their tools are drawn in list order; a category with no tools still
            // shows its heading.
            for (category in state.toolCategories) {
                Column(verticalArrangement = Arrangement.spacedBy(0.5.unit)) {
                    Text(category.name.localize(i18n), style = MaterialTheme.typography.subtitle1)
                    for (tool in category.tools) {
                        Row(
                            Modifier.padding(start = 1.unit),
                            horizontalArrangement = Arrangement.spacedBy(1.unit),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ToolIcon(tool.icon, size = 2.unit)
                            // The `when` covers both access kinds. An online tool gets a link to
                            // its localized URL followed by an external-link icon, while an in-app
                            // tool shows only its name as plain text.
                            when (val access = tool.overviewAccess) {
                                is OverviewAccess.Online -> Row(verticalAlignment = Alignment.CenterVertically) {
                                    Link(tool.name, url = access.url.localize(i18n))
                                    Icon(CrystalImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
                                }
                                is OverviewAccess.InApp -> Text(tool.name)
                            }
                            // The installed marker is added after the name only for tools flagged
                            // as installed, so rows for other tools stay shorter.
                            if (tool.isInstalled) SecondaryText(i18n.tr("Installed"))
                        }
                    }
                }
            }
            val callToAction = state.callToAction
            // Both the text and the URL of the call to action are localized, and the link is
            // marked external.
            Link(callToAction.text.localize(i18n), url = callToAction.url.localize(i18n), external = true)
        }
    }
}
