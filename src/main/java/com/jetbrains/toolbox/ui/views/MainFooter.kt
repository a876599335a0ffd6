/*
 * Renders the footer of the main view as a stack of warning banners and notifications. It reads
 * the account manager, enterprise config and applications refresher from composition locals and
 * collects their flows as state, so the footer recomposes when an account expires, the config
 * changes or a refresh starts or ends. Two warning banners come first: one for an expired jba
 * account with a login link, and one for an expired token while auth is overridden. A column on
 * the notification background then shows either the checking-for-updates message or the
 * self-update warning, followed by the CWM notifications list.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.CheckingForUpdatesMessage
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The modifier goes to the notifications column only, while notificationModifier is handed to each
 * notification inside it; the two banners use their own padding.
 */
@Composable
fun MainFooter(
    modifier: Modifier = Modifier,
    notificationModifier: Modifier = Modifier
) {
    val accountService = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val stats = LocalStatisticsManager.current
    val i18n = LocalI18n.current


    val jbaProvider = accountService.jba
    val enterpriseProvider = accountService.enterprise

    // Collecting as state ties recomposition to these flows, so a banner appears or hides as soon
    // as an account's expired flag changes.
    val activeJbaAccount = jbaProvider.activeAccount.collectAsState()
    val activeEnterpriseAccount = enterpriseProvider.activeAccount.collectAsState()

    val configService = LocalEnterpriseConfigManager.current
    val cfg = configService.config.collectAsState()


    // This is true only for an active jba account that is expired; with no active account (null)
    // the comparison with true is false and nothing is shown.
    DynamicWarningMessage((activeJbaAccount.value?.expired) == true,
        modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)) {
        // A link click first logs the login counter with mouse as the generator, then opens the
        // URI returned by initiateLogin.
        TaggedText(i18n.tr("Your session has expired. Please [url]log in[/url] again."), onLinkClick = {
            stats.logger.log(
                Fus.Counters.UI.jetBrainsAccount,
                FusEnums.UIAction.LOGIN,
                FusEnums.UIGenerator.MOUSE,
            )
            uriHandler.openUri(jbaProvider.initiateLogin())
        })

    }

    // Shown while the auth is overridden by the config and there is no valid enterprise account.
    DynamicWarningMessage(
        (activeEnterpriseAccount.value?.expired != false) && cfg.value.isOverriddenAuth(),
        modifier = Modifier
            .padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
            .testTag("overriddenAuthNotification"),
    ) {
        // The condition also holds when no enterprise account is active: null != false is true, so
        // a missing account with overridden auth shows this banner just as an expired one does.
        MessageTextAndActions(i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you.")) {
            TaggedText(i18n.tr("Please contact your administrator."), onTagClick = {})
        }
    }


    val refresher = LocalApplicationsRefresher.current
    val refresherStatus = refresher.status.collectAsState()

    // Descendant islands pick up the notification background colour from this local.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.notificationBackground){
        // Animating the content size smooths height changes when the first slot swaps between the
        // update message and the self-update warning.
        Column(modifier = modifier.animateContentSize(fastTween()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val status = refresherStatus.value
            // A refresh whose reason is WINDOW_SHOWN falls to the else branch, so opening the
            // window shows the self-update warning instead of the checking message.
            if (status is ApplicationsRefreshStatus.Refreshing && status.reason != ModelUpdateReason.WINDOW_SHOWN) {
                CheckingForUpdatesMessage(
                    modifier = notificationModifier
                )
            } else {

                SelfUpdateWarningNotification(notificationModifier)
            }
            // The CWM list is drawn after the first slot whichever branch was taken.
            CWMNotificationsList(notificationModifier)
        }
    }

}
