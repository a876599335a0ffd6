/*
 * Lists the view model's third-party libraries on a scrolling page, one padded block per library:
 * a name and version line, and a licence line below it. The name links to the library's repository
 * only when it has a URL, and the licence links only when it has a licence URL. Otherwise each is
 * shown as plain text. What opening a link does is left to openRepository and openLicense.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * The third-party software the app ships: each library with its version, a link to its home page
 * and one to its licence.
 */
@Composable
fun ThirdParty(viewModel: ThirdPartyLibrariesViewModel) {
    View(viewTitle = ViewTitle(trl("Third-Party Software"))) {
        VerticalScrollableLayout(Modifier.fillMaxWidth()) {
            for (library in viewModel.state.thirdPartyLibraries) {
                Column(Modifier.padding(vertical = 0.5.unit)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(0.5.unit), verticalAlignment = Alignment.CenterVertically) {
                        // For example, a library with an empty url and version "1.2" shows its
                        // name as plain text followed by "1.2". An empty version adds nothing to
                        // the row.
                        if (library.url.isNotEmpty()) {
                            Link(library.name, onClick = { viewModel.openRepository(library) })
                        } else {
                            Text(library.name)
                        }
                        if (library.version.isNotEmpty()) SecondaryText(library.version)
                    }
                    // The licence line is always drawn, as a link or as secondary text, even when
                    // the licence string itself is empty.
                    if (library.licenseUrl.isNotEmpty()) {
                        Link(library.license, onClick = { viewModel.openLicense(library) })
                    } else {
                        SecondaryText(library.license)
                    }
                }
            }
        }
    }
}
