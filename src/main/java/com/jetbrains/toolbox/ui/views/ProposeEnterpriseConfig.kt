/*
 * Shows the screens of joining an organisation's IDE Services configuration, switching between a
 * connection check, the proposed configuration and the proxy settings according to the screen held
 * in JoinEnterpriseViewModel's state. Each screen wraps its content in the same padded Island with
 * a scrollable column of fixed minimum height. The connection status row is drawn from the proxy
 * SettingsViewModel's state, so the same progress or failure row appears both while connecting and
 * under the proposed configuration. Button and link callbacks only call view-model methods; the
 * composables keep no state of their own except whether the certificate help is open.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.navigation.navigateBack
import com.jetbrains.toolbox.ui.views.onboarding.ProxySettingsView
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import java.security.cert.X509Certificate
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Entry point of the join flow, which recomposes whenever the view model publishes a new state and
 * draws exactly one of three screens.
 */
@Composable
fun JoinEnterpriseScreen(viewModel: JoinEnterpriseViewModel) {
    // Reading state.value here subscribes this composable to the flow, so a change of screen
    // redraws it.
    val state = viewModel.state.collectAsState()
    // The when covers every Screen subtype, so adding one makes this stop compiling until a branch
    // is written for it.
    when (val screen = state.value.screen) {
        is JoinEnterpriseViewModel.Screen.Connecting -> {
            // The trailing lambda is the "Configure proxy" action, which moves the flow to the
            // proxy settings screen.
            TestEnterpriseConnection(viewModel) {
                viewModel.showProxySettings()
            }
        }
        is JoinEnterpriseViewModel.Screen.ProposeConfig -> {
            val config = screen.configSuggestion.config
            ProposeEnterpriseConfig(viewModel, config) {
                viewModel.showProxySettings()
            }
        }
        is JoinEnterpriseViewModel.Screen.ProxySettings -> {
            // Leaving the proxy settings always goes to ProposeConfig, even when the proxy screen
            // was opened from the Connecting screen.
            ProxySettingsView(viewModel.proxySettingsViewModel) {
                viewModel.showProposeConfig()
            }
        }
    }
}

/**
 * Screen shown while the configuration is being fetched; its "Test again" action reruns
 * viewModel.testConnection().
 */
@Composable
private fun TestEnterpriseConnection(viewModel: JoinEnterpriseViewModel, onConfigureProxy: () -> Unit) {
    val i18n = LocalI18n.current
    // The back-navigation hotkey ends the flow through viewModel.done(), the same call the Cancel
    // button makes.
    HotkeyEffect(navigateBack) {
        viewModel.done()
    }
    Island(
        Modifier.padding(1.unit),
        PaddingValues(),
    ) {
        ScrollableColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(5.unit),
        ) {
            // Both screens use this minimum height, so the island's size does not change when the
            // flow moves from connecting to the proposal.
            Column(Modifier.heightIn(min = 602.dp)) {
                testEnterpriseConnectionContent(i18n, viewModel, onConfigureProxy)
            }
        }
    }
}

/**
 * Screen that shows the suggested machine configuration with Join and Cancel buttons.
 */
@Composable
private fun ProposeEnterpriseConfig(viewModel: JoinEnterpriseViewModel, machineConfig: TbeMachineConfig, onConfigureProxy: () -> Unit) {
    val i18n = LocalI18n.current
    HotkeyEffect(navigateBack) {
        viewModel.done()
    }
    Island(
        Modifier.padding(1.unit),
        PaddingValues(),
    ) {
        ScrollableColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(5.unit),
        ) {
            Column(Modifier.heightIn(min = 602.dp)) {
                proposeEnterpriseConfigContent(machineConfig, viewModel, onConfigureProxy, i18n)
            }
        }
    }
}

/**
 * Describes an organisation's configuration (logo, heading, data-collection notice, server link
 * with optional certificate help) and ends with the live connection status row.
 */
@Composable
fun EnterpriseConfig(machineConfig: TbeMachineConfig, proxySettingsViewModel: SettingsViewModel.Proxy, onTestConnectionAgain: () -> Unit, onConfigureProxy: () -> Unit) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier.padding(top = 5.unit),
    ) {
        // A logo is drawn only when the configuration carries one, decoded as a data URL.
        val companyLogo = machineConfig.companyLogoUrl?.let { DataUrl(it) }
        if (companyLogo != null) {
            ImageFromDataUrl(
                imageContent = companyLogo,
                modifier = Modifier.size(140.dp),
                contentDescription = ""
            )
        } else {
            // Without a logo, an empty 140 dp block keeps the heading at the same height as when a
            // logo is shown.
            Spacer(Modifier.height(140.dp))
        }
        Spacer(Modifier.height(3.5.unit))
        // The non-breaking spaces keep the product name on one line when the heading wraps within
        // 300 dp.
        Text(
            i18n.tr(
                "Join {{companyName}} on {{ideServicesName}}",
                "companyName" to machineConfig.companyName,
                "ideServicesName" to "JetBrains\u00a0IDE\u00a0Services"
            ),
            modifier = Modifier.widthIn(max = 300.dp),
            style = MaterialTheme.typography.h1
        )
        Spacer(Modifier.height(2.5.unit))
        Column(
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            // A missing analytics section, or a missing enabled flag, counts as no data
            // collection.
            val isUsageDataCollected = machineConfig.ideAnalytics?.enabled ?: false
            SecondaryText(
                if (isUsageDataCollected) i18n.tr("Tools and settings will be managed by the organization.") else i18n.tr("Tools and settings will be managed by the organization")
            )
            if (isUsageDataCollected) {
                // Overrides the ambient text style so the TaggedText below uses the secondary text
                // colour, matching the SecondaryText above it.
                CompositionLocalProvider(
                    LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current)
                ) {
                    // The link markup inside the translated string is built from tbeServerUrl, and
                    // clicking it opens the target through the platform URI handler.
                    TaggedText(
                        i18n.tr(
                            "Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|details[/url]",
                            "serverURL" to machineConfig.tbeServerUrl
                        ),
                        onLinkClick = { uriHandler.openUri(it) }
                    )
                }
            }
        }
        Spacer(Modifier.height(2.5.unit))
        Row(
            verticalAlignment = Alignment.Bottom
        ) {
            // The lock icon is shown only when the configuration trusts at least one certificate;
            // an empty list shows just the server link.
            if (machineConfig.httpsTrustStore.any()) {
                HttpsTrustStoreContextHelp(machineConfig.httpsTrustStore)
                Spacer(Modifier.width(0.5.unit))
            }
            // The server URL is both the visible text and the link target.
            Link(machineConfig.tbeServerUrl, url = machineConfig.tbeServerUrl)
        }
        Spacer(Modifier.height(1.5.unit))
        // Retesting and proxy configuration are handed to the caller, so this row works in any
        // screen that owns those actions.
        IdeServicesConnection(proxySettingsViewModel, onTestConnectionAgain, onConfigureProxy)
    }
}

/**
 * Lock icon that opens a popup listing the given certificates.
 */
@Composable
fun HttpsTrustStoreContextHelp(certificates: List<X509Certificate>) {
    val i18n = LocalI18n.current
    // The open or closed state lives only in this composition, so it resets to closed when the
    // help leaves the screen.
    var showCertificates by remember { mutableStateOf(false) }
    ContextHelp(
        expanded = showCertificates,
        dialog = {
            VerticalZebra(1.unit) {
                httpsTrustStoreContextHelpContent(certificates, i18n)
            }
        },
        onShow = { showCertificates = true },
        onHide = { showCertificates = false },
        modifier = Modifier.width(TRAY_WIDGET_WIDTH * 0.9f)
    ) {
        Icon(
            CrystalImageKeys.lock,
            i18n.tr("Certificate info"),
            2.unit,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand).clickable {
                // Clicking the icon toggles the popup, while onShow and onHide let ContextHelp
                // itself open or close it.
                showCertificates = !showCertificates
            }
        )
    }
}

/**
 * Draws the connection check from the proxy view model: a spinner while checking, a red error row
 * on failure, and nothing otherwise.
 */
@Composable
fun IdeServicesConnection(proxySettingsViewModel: SettingsViewModel.Proxy, onTestConnectionAgain: () -> Unit, onConfigureProxy: () -> Unit) {
    val i18n = LocalI18n.current
    // The state may be null before any check exists; state?.status then yields null, which is
    // handled as drawing nothing.
    val state = proxySettingsViewModel.state.collectAsState().value
    when (val status = state?.status) {
        is SettingsViewState.Proxy.ConnectionStatus.Connecting -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(0.5.unit)
            ) {
                Loader {}
                SecondaryText(i18n.tr("Checking connection\u2026"))
            }
        }
        is SettingsViewState.Proxy.ConnectionStatus.Failure -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // The red content colour applies to both the error icon and all failure text and
                // links inside it.
                WithContentColor(CrystalPalette.Statuses.red) {
                    Icon(GatewayImageKeys.error)
                    Spacer(Modifier.width(1.unit))
                    // The message and the two links wrap onto further lines when they do not fit
                    // the row width.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(1.5.unit)
                    ) {
                        ideServicesConnectionFailure(status, i18n, onTestConnectionAgain, onConfigureProxy)
                    }
                }
            }
        }
        is SettingsViewState.Proxy.ConnectionStatus.NotChecked, is SettingsViewState.Proxy.ConnectionStatus.Valid, null -> Unit
    }
}

/** While the organisation's configuration is fetched: the check's progress or failure. */
@Composable
private fun ColumnScope.testEnterpriseConnectionContent(i18n: I18n, viewModel: JoinEnterpriseViewModel, onConfigureProxy: () -> Unit) {
    // The connection row under this heading shows the check's progress or failure; the heading
    // stays until the screen changes.
    Text(i18n.tr("Connecting to the organization\u2026"), style = MaterialTheme.typography.h1)
    Spacer(Modifier.height(2.5.unit))
    // "Test again" here reruns viewModel.testConnection() rather than an action of the proxy view
    // model.
    IdeServicesConnection(viewModel.proxySettingsViewModel, { viewModel.testConnection() }, onConfigureProxy)
}

/** The proposed configuration with the buttons that join the organisation or leave the flow. */
@Composable
private fun ColumnScope.proposeEnterpriseConfigContent(
    machineConfig: TbeMachineConfig,
    viewModel: JoinEnterpriseViewModel,
    onConfigureProxy: () -> Unit,
    i18n: I18n,
) {
    // Same retest action as on the connecting screen, so a failure shown under the proposal can be
    // retried in place.
    EnterpriseConfig(machineConfig, viewModel.proxySettingsViewModel, { viewModel.testConnection() }, onConfigureProxy)
    Spacer(Modifier.height(2.5.unit))
    Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
        // Join is the primary button and calls viewModel.accept(); Cancel calls done(), as the
        // back hotkey does.
        Button(i18n.tr("Join"), primary = true, onClick = { viewModel.accept() })
        Button(i18n.tr("Cancel"), onClick = { viewModel.done() })
    }
}

/** The certificates the configuration trusts, each by its subject and issuer. */
@Composable
private fun ColumnScope.httpsTrustStoreContextHelpContent(certificates: List<X509Certificate>, i18n: I18n) {
    // Heading in bold, followed by one subject-and-issuer entry per certificate in list order.
    Text(i18n.tr("Trusted certificates"), fontWeight = FontWeight.Bold)
    certificates.forEach { certificate ->
        Column {
            // X500Principal.getName() returns the distinguished name in RFC 2253 form, shown
            // without further formatting.
            Text(certificate.subjectX500Principal.name)
            SecondaryText(i18n.tr("Issued by {{issuer}}", "issuer" to certificate.issuerX500Principal.name))
        }
    }
}

/** Why the connection failed, with the links that test it again or open the proxy settings. */
@Composable
private fun ideServicesConnectionFailure(
    status: SettingsViewState.Proxy.ConnectionStatus.Failure,
    i18n: I18n,
    onTestConnectionAgain: () -> Unit,
    onConfigureProxy: () -> Unit,
) {
    // The failure message is translated at draw time through localize, so it follows the current
    // language.
    Text(status.message.localize(i18n))
    Link(i18n.tr("Test again"), onClick = onTestConnectionAgain)
    Link(i18n.tr("Configure proxy"), onClick = onConfigureProxy)
}
