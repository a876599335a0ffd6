/*
 * Shows one service's page, found by id among the service manager's generators, and keeps it
 * current by collecting the generator's info and instance flows. The title falls back to the
 * service id when the name is empty. The description, the HTML overview and the "Connected" list
 * each appear only when they are non-empty. Disconnect runs generator.disconnect in a coroutine
 * from a scope remembered here, and Compose cancels that scope when the page leaves composition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * A service's page: what it is, its links, and the instances connected to it, each of which can be
 * disconnected.
 */
@Composable
fun ServiceOverview(serviceId: String) {
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    // The function returns early and draws nothing when there is no service manager, no generator
    // list, or no generator with this id.
    val generator = LocalServiceManager.current?.serviceGenerators?.firstOrNull { it.id == serviceId } ?: return
    val service by generator.info.collectAsState()
    val instances by generator.serviceInstances.collectAsState()
    // For example, a service with name "" and id "docker" gets the title "docker".
    View(viewTitle = ViewTitle(notr(service.name.ifEmpty { service.id }))) {
        VerticalScrollableLayout(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
                if (service.description.isNotEmpty()) Text(service.description)
                if (service.productOverview.htmlDescription.isNotEmpty()) SimpleHtmlView(service.productOverview.htmlDescription)
                service.productOverview.additionalLinks.forEach { ToolLink(it) }
                if (instances.isNotEmpty()) {
                    Text(i18n.tr("Connected"), style = MaterialTheme.typography.subtitle2)
                    for (instance in instances) {
                        Row(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalAlignment = Alignment.CenterVertically) {
                            // The weight gives the name and URL column all of the row's free
                            // width, which pushes the Disconnect link to the row's right end.
                            Column(Modifier.weight(1f)) {
                                Text(instance.name)
                                SecondaryText(instance.instanceUrl)
                            }
                            // Each click launches its own coroutine. The row is removed only when
                            // the instances flow emits a list without this instance.
                            Link(i18n.tr("Disconnect"), onClick = { scope.launch { generator.disconnect(instance.id) } })
                        }
                    }
                }
            }
        }
    }
}
