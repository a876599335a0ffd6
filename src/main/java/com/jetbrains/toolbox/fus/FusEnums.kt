/*
 * Groups the fixed value sets used as event field values. Most enums override toString through
 * toSpaceCase, so their reported text is the lowercase constant name with spaces. Six of them keep
 * Kotlin's default name instead.
 */
package com.jetbrains.toolbox.fus

object FusEnums {

    /**
     * Account has no toString override, so it reports its names verbatim, including the mixed-case
     * Space.
     */
    enum class Account {
        JBA, TBE, Space,
    }

    enum class LoginMethod {
        URL, TOKEN;

        /**
         * Reports "url" and "token" rather than the constant names.
         */
        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    enum class KeychainBackend {
        /**
         * These names have no underscores, so toSpaceCase only lowers their case; for example,
         * KWallet becomes "kwallet".
         */
        KWallet, LibSecret, Fallback;

        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    enum class State {
        ENABLED, DISABLED;

        override fun toString(): String {
            return toSpaceCase(this)
        }

        companion object {
            /**
             * Maps a flag to a state; for example, true gives ENABLED, which prints as "enabled".
             */
            fun of(b: Boolean) = if (b) ENABLED else DISABLED
        }
    }

    /**
     * Each setting prints with spaces; for example, START_MENU_SHORTCUT_ALL_TOOLS gives "start
     * menu shortcut all tools".
     */
    enum class ToolboxSettingsField {
        AUTOUPDATE_TOOLBOX,
        AUTOUPDATE_ALL_TOOLS,
        START_MENU_SHORTCUT_ALL_TOOLS,
        GLOBAL_HOTKEY,
        ROLLBACK,
        AUTORUN,
        START_MENU_SHORTCUT,
        SHELL_SCRIPTS,
        CUSTOM_LOCATION,
        USE_BACKGROUND_EFFECTS,
        MULTIWINDOW_MODE;

        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    enum class ToolSettingsField {
        CUSTOM_SETTINGS_DIRECTORIES,
        RENAME_USAGES,
        EAP_ENABLED,
        RUN_AS_ADMIN,
        RUN_IN_SPLIT_MODE;

        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    /**
     * In declaration order the bucket names run from under a minute to over a week, so ordinal
     * order follows that progression.
     */
    enum class Uptime {
        LESS_THAN_MINUTE,
        LESS_THAN_TEN_MINUTES,
        LESS_THAN_SIX_HOURS,
        LESS_THAN_DAY,
        LESS_THAN_WEEK,
        MORE_THAN_WEEK;

        override fun toString(): String {
            return toSpaceCase(this)
        }

        /**
         * This companion object is empty; it lets extension functions be declared on
         * Uptime.Companion and called through Uptime.
         */
        companion object
    }

    enum class UIAction {
        ACTION,
        ADD,
        CANCEL,
        CHANGE_LANGUAGE,
        CHANGE_REGION,
        CLOSE,
        DELETE,
        EXPAND_SECTION,
        INSTALL,
        INSTALL_ONE_MORE_INSTANCE,
        INSTALL_AN_UNMANAGED_INSTANCE,
        LAUNCH,
        LOG,
        LOGIN,
        LOGOUT,
        OK,
        OPEN,
        REGISTER,
        REMOVE,
        REORDER,
        RESTART,
        SEARCH,
        SEARCH_ACTIVATION,
        SHOW,
        SKIP,
        SWITCH,
        TROUBLESHOOT,
        UNINSTALL,
        UPDATE,
        UPDATE_ALL;
        /**
         * Multi-word actions print with spaces; for example, UPDATE_ALL gives "update all".
         */
        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    enum class UIGenerator {
        MOUSE,
        KEYBOARD,
        HOTKEY,
        USER_INPUT,
        WINDOW_ACTIVATION;

        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    enum class UISource {
        TOOL_TAB,
        TOOL_SETTINGS,
        TOOLBOX_SETTINGS,
        HEADER,
        TOOL_OVERVIEW,
        TOOL_VERSIONS,
        OTHER_VERSIONS,
        SERVICE_TAB,
        SERVICE_OVERVIEW,
        REMOTE_PROVIDER_VIEW,
        REMOTE_ENVIRONMENT_VIEW;

        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    /**
     * Tab names are single words, so they only lose their capitals; for example, OVERVIEW gives
     * "overview".
     */
    enum class UITab {
        OVERVIEW,
        VERSIONS,
        SETTINGS,
        ABOUT;

        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    enum class UISelectedItem {
        ROLLBACK,
        INSTALL_SKIPPED,
        SETTINGS,
        UNINSTALL,
        SHOW,
        UPDATE,
        SKIP_UPDATE,
        DOWNGRADE,
        CONFIGURE_RESHARPER,
        SHUTDOWN,
        OTHER_VERSIONS,
        RUN_AS_ADMIN,
        RUN_AS_USER,
        RUN_IN_REGULAR_MODE,
        RUN_IN_SPLIT_MODE,
        REMOVE,
        WHATS_NEW,
        DOWNLOAD_LOCAL,
        INSTALL_AN_UNMANAGED_INSTANCE;

        /**
         * Items such as RUN_IN_SPLIT_MODE print as "run in split mode".
         */
        override fun toString(): String {
            return toSpaceCase(this)
        }
    }


    enum class NotificationType {
        CLOSE_IDES_PROMPT,
        COMPATIBILITY_ISSUES_NOTIFICATION,
        EDIT_PROXY_SETTINGS_PROMPT,
        PROGRESS_ERROR_PROMPT,
        UNINSTALL_CONFIRMATION,
        UNINSTALL_FEEDBACK_PROMPT,
        UNTRUSTED_CERTIFICATE_PROMPT,
        PLUGIN_INSTALL_VIA_LINK;

        /**
         * Prompt types print in lowercase; for example, UNTRUSTED_CERTIFICATE_PROMPT gives
         * "untrusted certificate prompt".
         */
        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    enum class ToolType {
        INSTALLED,
        MANUALLY_INSTALLED,
        CHILD_INSTALLED;

        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    /**
     * StepName and StepStatus keep the default toString, so they report uppercase names such as
     * TOOL_DOWNLOAD and SUCCESS.
     */
    enum class StepName {
        CHECK_UPDATES,
        IDES_CONFIGURATOR,
        IDES_PLUGINS_UPDATE,
        TOOL_DOWNLOAD,
        PATCH_DOWNLOAD,
    }

    enum class StepStatus {
        SUCCESS,
        FAILED,
        CANCELLED,
    }

    enum class SelfSettingsSection {
        CONFIGURATION, TOOLS, PROXY, ADVANCED, INTERNAL;

        /**
         * Sections print as single lowercase words, such as "proxy".
         */
        override fun toString(): String = toSpaceCase(this)
    }

    enum class EducationalToolInstallation {
        FOUND, INSTALLED, FAILED_TO_INSTALL;

        override fun toString(): String = toSpaceCase(this)
    }

    /**
     * The three remote development enums also have no toString override and report names such as
     * HOST_ACCESS unchanged.
     */
    enum class RemoteDevConnectionType{
        UNKNOWN,
        SSH,
        HOST_ACCESS,
        AGENT_CONNECTION
    }

    enum class RemoteDevDisconnectionCause{
        USER,
        USER_RECONNECT,
        PLUGIN,
        IDLE,
        ERROR
    }

    enum class RemoteDevEnvironmentConnectionError{
        UNSPECIFIED,
        CANCELLED,
        CONNECTION_REFUSED,
        CONNECTION_TIMEOUT,
        HOST_UNREACHABLE,
        UNRESOLVED_HOSTNAME,
        TIMEOUT,
        NO_DISK_SPACE,
        SSH_AUTH_ISSUE,
        SSH_GENERIC_ISSUE,
        SSH_TOO_WIDE_PERMISSIONS,
        SSH_INACCESSIBLE_FILE,
        SSH_HOST_KEY_VERIFICATION_FAILED,
        SSH_AGENT_CONFLICT,
        AGENT_UPLOAD_ISSUE,
        AGENT_UNTAR_ISSUE,
        AGENT_DOWNLOAD_ISSUE,
        AGENT_LAUNCH_ISSUE,
        AGENT_SELF_CHECK_FAILED,
        INCOMPATIBLE_AGENT,
        AGENT_ISSUE,
        JAVA_MISSING,
    }

    enum class ReportedWindow {
        MAIN_WINDOW,
        WIDGET,
        QUICK_ACCESS,
        AI_CHAT;
        /**
         * AI_CHAT prints as "ai chat".
         */
        override fun toString(): String {
            return toSpaceCase(this)
        }
    }

    enum class TrayIconActions {
        SINGLE_CLICK,
        CONTEXT_OPEN_APP,
        CONTEXT_OPEN_WIDGET,
        CONTEXT_OPEN_QUICK_ACCESS,
        CONTEXT_OPEN_SETTINGS,
        CONTEXT_QUIT;

        /**
         * This single-expression override gives the same result as the block bodies above; for
         * example, CONTEXT_QUIT gives "context quit".
         */
        override fun toString(): String = toSpaceCase(this)
    }

    enum class GlobalShortcutActions {
        SHOW_WIDGET,
        SHOW_QUICK_ACCESS;

        override fun toString(): String = toSpaceCase(this)
    }
}

/**
 * The constant's name in lower case with spaces for underscores, e.g. CONTEXT_OPEN_APP gives
 * "context open app".
 */
fun toSpaceCase(value: Enum<*>): String = value.name.lowercase(java.util.Locale.ROOT).replace('_', ' ')
