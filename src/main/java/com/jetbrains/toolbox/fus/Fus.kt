/*
 * Declares the usage-statistics schema as nested objects, one per event group: counter groups log
 * events as they happen, and state groups describe the setup at intervals. Each object creates its
 * group, all at version 1, and then registers its events on it. `groups` lists all nine groups,
 * and reading it touches each object, so every object's initializer, with all its registerEvent
 * calls, has run before the list is returned. The same event id, such as "projects" or "account",
 * appears in more than one group and names a different event in each.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.settings.Tab

/**
 * The usage event groups that the app records. Counters are events as they happen; states are
 * reported at intervals and describe how the app is set up.
 */
object Fus {
    /**
     * Counter groups: every property below a group is an event that callers log when the user or
     * the app does something, and no counter group id has the ".state" suffix.
     */
    object Counters {
        object UI {
            /**
             * Must stay above the registerEvent lines, because object properties initialize top to
             * bottom; a group declared below them would still be null when the events register
             * with it.
             */
            val group = EventLogGroup("toolbox.ui", 1, EventLogGroup.Type.COUNTER)

            /**
             * These are functions rather than properties, so each event that uses them gets its
             * own "action" and "generator" field objects instead of sharing one instance between
             * events.
             */
            private fun uiAction() = EventFields.Enum("action", FusEnums.UIAction::class)
            private fun uiGenerator() = EventFields.Enum("generator", FusEnums.UIGenerator::class)

            val selfSettings = group.registerEvent("self.settings", FusFieldDescriptions::UISettings)
            val selfTabs = group.registerEvent("self.tabs", uiAction(), uiGenerator())
            /**
             * The tools, projects and services tab events share one field description and differ
             * only in event id.
             */
            val tools = group.registerEvent("tools", FusFieldDescriptions::UITabAction)
            val projects = group.registerEvent("projects", FusFieldDescriptions::UITabAction)
            val services = group.registerEvent("services", FusFieldDescriptions::UITabAction)
            val servicesActions = group.registerEvent("services.actions", FusFieldDescriptions::UIServiceAction)
            val installedTools = group.registerEvent("installed.tools", FusFieldDescriptions::UIToolAction)
            val toolOpenWebsite = group.registerEvent("tool.open.website", FusFieldDescriptions::UIToolAction)
            val whatsNew = group.registerEvent("whats.new", FusFieldDescriptions::UIToolAction)
            val freeNonCommercialUse = group.registerEvent("free.non.commercial.use", FusFieldDescriptions::UIToolAction)
            val jetBrainsAccount = group.registerEvent("account", uiAction(), uiGenerator())
            val thirdPartySoftware = group.registerEvent("third.party.software", uiAction(), uiGenerator())
            /**
             * Takes an extra "type" field from the NotificationType enum, beyond action and
             * generator.
             */
            val notifications = group.registerEvent(
                "notifications", uiAction(), uiGenerator(), EventFields.Enum("type", FusEnums.NotificationType::class)
            )
            val leftoverIDEDirectories = group.registerEvent("leftover.ide.directories", FusFieldDescriptions::UILeftoverDirectories)
            val frontendToolsCleanup = group.registerEvent("frontend.tools.cleanup", FusFieldDescriptions::UIFrontendToolsCleanup)
            val onboarding = group.registerEvent("onboarding", FusFieldDescriptions::UIOnboarding)
        }

        /**
         * Connection outcomes are split into success and issue descriptions, while tool clicks,
         * connection requests, disconnects and client activation share one environment-and-tool
         * description.
         */
        object RemoteDev {
            val group = EventLogGroup("toolbox.remote.dev", 1, EventLogGroup.Type.COUNTER)

            val remoteToolClick = group.registerEvent("remote.tool.click", FusFieldDescriptions::RemoteDevEnvironmentAndToolEvent)
            val remoteProjectClick = group.registerEvent("remote.project.click", FusFieldDescriptions::RemoteDevProjectClickEvent)
            val environmentConnected =
                group.registerEvent("environment.connected", FusFieldDescriptions::RemoteDevEnvironmentConnectionSuccessEvent)
            val environmentConnectionFailed =
                group.registerEvent("environment.connection.failed", FusFieldDescriptions::RemoteDevEnvironmentConnectionIssueEvent)
            val ideConnectionRequested = group.registerEvent("ide.connection.requested", FusFieldDescriptions::RemoteDevEnvironmentAndToolEvent)
            val ideDisconnected = group.registerEvent("ide.disconnected", FusFieldDescriptions::RemoteDevEnvironmentAndToolEvent)
            val existingClientActivation =
                group.registerEvent("existing.client.activation", FusFieldDescriptions::RemoteDevEnvironmentAndToolEvent)
            /**
             * Accepted and declined suggestions share the hint description, so only the event id
             * tells them apart.
             */
            val suggestedEnvironmentAccepted =
                group.registerEvent("suggested.environment.accepted", FusFieldDescriptions::RemoteDevEnvironmentHintEvent)
            val suggestedEnvironmentDeclined =
                group.registerEvent("suggested.environment.declined", FusFieldDescriptions::RemoteDevEnvironmentHintEvent)
        }

        /**
         * The window involved is reported through the ReportedWindow enum, as "window" for a shown
         * window and as "source_window" for open-in-main-window.
         */
        object WindowManagement {
            val group = EventLogGroup("toolbox.window.management", 1, EventLogGroup.Type.COUNTER)

            val windowShownEvent = group.registerEvent("window.shown", EventFields.Enum("window", FusEnums.ReportedWindow::class))
            val openInMainWindowAction =
                group.registerEvent("open.in.main.window", EventFields.Enum("source_window", FusEnums.ReportedWindow::class))
            val trayIconAction = group.registerEvent("tray.icon.action", EventFields.Enum("action", FusEnums.TrayIconActions::class))
            /**
             * Besides the action enum, logs the shortcut as a regexp-validated string field, with
             * both arguments given as "shortcut".
             */
            val globalShortcut = group.registerEvent(
                "global.shortcut",
                EventFields.Enum("action", FusEnums.GlobalShortcutActions::class),
                EventFields.StringValidatedByRegexp("shortcut", "shortcut")
            )
        }

        object Extension {
            val group = EventLogGroup("toolbox.extension", 1, EventLogGroup.Type.COUNTER)

            val navigate = group.registerEvent("navigate", FusFieldDescriptions::Extension)
            val project = group.registerEvent("project", FusFieldDescriptions::ExtensionProject)
            /**
             * Logged with the same description as the project event; only the event id differs.
             */
            val matterhorn = group.registerEvent("matterhorn", FusFieldDescriptions::ExtensionProject)
        }

        object Educational {
            val group = EventLogGroup("toolbox.educational", 1, EventLogGroup.Type.COUNTER)

            val openCourseRequest = group.registerEvent("open.course.request", FusFieldDescriptions::EducationalAction)
            val toolInstallation = group.registerEvent("tool.installation", FusFieldDescriptions::EducationalToolInstallationAction)
            val openCourseDialog = group.registerEvent("open.course.dialog", FusFieldDescriptions::EducationalOpenCourseAction)
        }

        object IdeIntegration {
            val group = EventLogGroup("toolbox.ide.integration", 1, EventLogGroup.Type.COUNTER)

            val notification = group.registerEvent("notification", FusFieldDescriptions::Notification)
        }

        object Account {
            val group = EventLogGroup("toolbox.account", 1, EventLogGroup.Type.COUNTER)

            /**
             * One login event carries both the account and the method, each from its own enum; the
             * same Account enum also feeds the account state in States.UI.
             */
            val login = group.registerEvent(
                "login", EventFields.Enum("account", FusEnums.Account::class), EventFields.Enum("method", FusEnums.LoginMethod::class)
            )
        }
    }

    /**
     * State groups: their events describe the current setup and are reported at intervals rather
     * than on each action.
     */
    object States {
        object UI {
            val group = EventLogGroup("toolbox.ui.state", 1, EventLogGroup.Type.STATE)

            val tabs = group.registerEvent("tabs", EventFields.Enum("tab", Tab::class))
            /**
             * Pairs a ToolboxSettingsField value with a State value, so each logged event
             * describes one setting.
             */
            val settings = group.registerEvent(
                "settings",
                EventFields.Enum("field", FusEnums.ToolboxSettingsField::class),
                EventFields.Enum("state", FusEnums.State::class)
            )
            val tool = group.registerEvent("tool", FusFieldDescriptions::Tool)
            val toolSettings = group.registerEvent("tool.settings", FusFieldDescriptions::ToolSettings)
            val projects = group.registerEvent("projects", FusFieldDescriptions::LocalProjects)
            val account = group.registerEvent("account", EventFields.Enum("account", FusEnums.Account::class))
            val keychain = group.registerEvent("keychain", EventFields.Enum("backend", FusEnums.KeychainBackend::class))
            /**
             * Reports a number under "connected" rather than an enum value.
             */
            val services = group.registerEvent("services", EventFields.Int("connected"))
            val region = group.registerEvent("region", EventFields.Enum("region", UIRegion::class))
        }

        object RemoteDev {
            val group = EventLogGroup("toolbox.remote.dev.state", 1, EventLogGroup.Type.STATE)

            /**
             * Plugin and environment statistics are the only two remote-development state events.
             */
            val pluginStatistics = group.registerEvent("plugin.statistics", FusFieldDescriptions::RemoteDevPluginStatistics)
            val environmentStatistics = group.registerEvent("environment.statistics", FusFieldDescriptions::RemoteDevEnvironmentStatistics)
        }
    }

    /**
     * Every group, for the scheme that the allow-list is made from.
     */
    val groups: List<EventLogGroup>
        get() = listOf(
            Counters.UI.group, Counters.RemoteDev.group, Counters.WindowManagement.group, Counters.Extension.group,
            Counters.Educational.group, Counters.IdeIntegration.group, Counters.Account.group, States.UI.group, States.RemoteDev.group,
        )
}

