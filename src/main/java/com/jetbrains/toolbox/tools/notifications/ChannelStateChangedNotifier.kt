/*
 * Listens to transition events from the tool channel state machine and turns a chosen few into
 * info or error notifications. Collection starts in the init block on the given scope, so building
 * the object starts it, and it runs until that scope is cancelled. Each event passes three steps
 * in order: a check for failed preparation, then the hidden-tool filter, then a `when` on the
 * event type. Most branches in that `when` also look at the old or new state before they show
 * anything. Every message is localised through i18n, with named placeholder pairs.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.localize
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class ChannelStateChangedNotifier(
    private val events: SharedFlow<TransitionEvent<State, ChannelEvent>>,
    private val notifications: Notifications,
    private val i18n: I18n,
    private val appRestartInhibitor: AppRestartInhibitor,
    coroutineScope: CoroutineScope
) {

    /**
     * Collection begins here, at construction. Events emitted before this point reach the notifier
     * only as far as the flow's replay setting allows.
     */
    init {
        coroutineScope.launch {
            events.collect { transitionEvent ->
                val (oldState, newState, event) = transitionEvent

                // This check runs before the hidden filter, so failed preparation is reported even
                // for hidden tools. No event-specific message follows it.
                if (newState is State.PrepareInstallationFailed) {
                    notifications.showErrorMessage(
                        i18n.tr(
                            "Failed to install tool: {{error}}",
                            "error" to newState.reason.localize(i18n)
                        )
                    )
                    // This ends handling of the current event only. Collection then carries on
                    // with the next event.
                    return@collect
                }

                // These casts are non-null only for self-update states. They let self-update
                // transitions pass the hidden filter, and the Unpacked branch reuses the second
                // one.
                val previousChannelState = oldState as? ChannelState.SelfUpdate
                val currentChannelState = newState as? ChannelState.SelfUpdatePending

                val channel = newState.tool
                // Hidden tools stay silent, except for self-updates and failed installations
                if (previousChannelState == null && currentChannelState == null && channel.hidden && (event !is ChannelEvent.InstallFailed || newState !is ChannelState.InstallationUnsuccessful)) return@collect

                // The tool name and version, joined by a space. For example, toolName "Rider" and
                // versionName "1.2" give "Rider 1.2".
                val toolId = "${channel.toolName} ${channel.versionName}"

                when (event) {
                    is ChannelEvent.Installed -> notifications.showInfoMessage(
                        i18n.tr(
                            "{{toolName}} installed",
                            "toolName" to toolId
                        )
                    )

                    is ChannelEvent.Request.Cancel -> {
                        // A cancel is reported only when it leaves the channel in
                        // InstallationUnsuccessful. A cancel into any other state stays silent.
                        if (newState is ChannelState.InstallationUnsuccessful) {
                            notifications.showErrorMessage(
                                i18n.tr(
                                    "{{toolName}} installation cancelled",
                                    "toolName" to toolId
                                )
                            )
                        }
                    }

                    is ChannelEvent.InstallFailed, ChannelEvent.VerificationFailed -> {
                        // A download of the wrong size or checksum fails as VerificationFailed; a
                        // patch or backup that fails it falls back to a full download, silently.
                        if (event is ChannelEvent.VerificationFailed && oldState !is ChannelState.Verifying) return@collect
                        // VerificationFailed carries no reason of its own here, so it is given the
                        // verification-failed reason to explain.
                        val reason = (event as? ChannelEvent.InstallFailed)?.reason ?: FailedUpdate.Reason.Failed.VerificationFailed
                        // The new state chooses the wording. Landing in InstallationUnsuccessful
                        // reads as a failed install, and any other state reads as a failed update.
                        if (newState is ChannelState.InstallationUnsuccessful) {
                            notifications.showErrorMessage(
                                i18n.tr(
                                    "Failed to install {{toolName}}: {{error}}",
                                    "toolName" to toolId,
                                    "error" to reason.explanation.localize(i18n)
                                )
                            )
                        } else {
                            notifications.showErrorMessage(
                                i18n.tr(
                                    "Cannot update {{toolName}}: {{error}}",
                                    "toolName" to toolId,
                                    "error" to reason.explanation.localize(i18n)
                                )
                            )
                        }
                    }

                    is ChannelEvent.Failed -> {
                        // A failure that comes from any of these configuration or patch-download
                        // states shows nothing here. A failure from any other prior state shows
                        // "Cannot update".
                        if (oldState !is ChannelState.ConfiguringAfterUpdate
                            && oldState !is ChannelState.ConfiguringAfterInstall
                            && oldState !is ChannelState.ApplyingConfigurator
                            && oldState !is ChannelState.ConfigurationPending
                            && oldState !is ChannelState.PatchDownloading
                        ) {
                            notifications.showErrorMessage(
                                i18n.tr(
                                    "Cannot update {{toolName}}: {{error}}",
                                    "toolName" to toolId,
                                    "error" to event.error.localize(i18n)
                                )
                            )
                        }
                    }

                    is ChannelEvent.UninstallFailed -> {
                        // An uninstall failure is announced only when the prior state was
                        // Uninstalling.
                        if (oldState is ChannelState.Uninstalling) {
                            notifications.showErrorMessage(
                                i18n.tr(
                                    "Cannot uninstall {{toolName}}: {{error}}",
                                    "toolName" to toolId,
                                    "error" to event.reason.localize(toolId, i18n)
                                )
                            )
                        }
                    }

                    is ChannelEvent.Unpacked -> {
                        // Only an unpack that lands in SelfUpdatePending can notify. With
                        // auto-update off, the message always shows. With auto-update on, it shows
                        // only while at least one restart blocker is listed; otherwise nothing is
                        // shown.
                        if (currentChannelState != null) {
                            if (!currentChannelState.channel.autoUpdate) {
                                notifications.showInfoMessage(
                                    i18n.tr(
                                        "Toolbox App update is ready to install"
                                    )
                                )
                            } else if (appRestartInhibitor.restartBlockedBy.value.isNotEmpty()) {
                                notifications.showInfoMessage(
                                    i18n.tr(
                                        "Toolbox App update is ready to install",
                                    )
                                )
                            }
                        }
                    }

                    // Other events tell the user nothing.
                    else -> Unit
                }

            }
        }
    }
}
