/*
 * Enumerates route identifiers for the app's screens, with Parameters naming the values that a
 * route can carry. These enums hold nothing beyond their constant names and ordinals, so renaming
 * or reordering a constant changes values that other code may depend on.
 */
package com.jetbrains.toolbox.ui.navigation.route

enum class Route {
  Main,
  Settings,
  Chat,
  InstalledTool,
  NewAvailableTool,
  NewToolVersions,
  ThirdParty,
  KitchenSink,
  Recents,
  EndUserAgreement,
  LicenseAgreement,
  ProposeEnterpriseConfig,
  WhatsNewInAvailableTool,
  WhatsNewInInstalledTool,
  WhatsNewInApp,
  WhatsNewInCurrentApp,
  LeftoverIDEDirectories,
  FrontendToolsCleanup,
  ServiceOverview,
  ModalAction,
  Onboarding,
  Plugins,
  AvailablePlugin,
  Welcome,
  TestWhatsNew,
  RemoteDevProvider,
  RemoteDevEnvironment,
  Subscription;

  /**
   * Parameters are not bound to particular routes here; any route may be paired with any of them.
   */
  enum class Parameters {
    Tab,
    NavigateBackOnLogin,
    ChatId,
    ProviderId,
    ChannelId,
    EnvironmentId,
    ToolName,
    ToolId,
    BuildId,
    VersionName,
    LicenseAgreementContent,
    LicenseAgreementRequired,
    ConfigUrl,
    JoinAfter,
    DisplayForUpdate,
    ServiceId,
    NameAndVersion,
    WhatsNewContent,
    WhatsNewLinkUrl,
    WhatsNewLinkText,
    Message,
    InitialExpanded,
    PluginId,
    SubscriptionId
  }
}
