package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.CheckingForUpdatesStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.PreinstallingStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.SelfUpdatePendingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.services.DataloreServiceGeneratorImpl
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.window.WindowManagerImpl
import kotlin.time.TimeSource
import kotlinx.serialization.modules.SerializersModule
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Built once when the file is initialized; module { } runs its body immediately, so the
 * definitions exist before any container loads them.
 */
private val osIntegrationManagerModule = module { osIntegrationManagerModuleLambda1(this) }

// Registers the core singletons; each definition body is built by its own lambda function.
private fun lazyCoreModuleLambda75(it: org.koin.core.module.Module) {
    // Included modules are flattened into whatever loads this one, so their definitions share the
    // same container; a type and qualifier pair defined again here would replace the included
    // definition rather than coexist with it.
    it.includes(fileWatcherModule, osIntegrationManagerModule)
    // Every single is created once per container on first request, so the parameters passed in
    // only reach the builder on that first call; later requests get the cached instance and ignore
    // any parameters.
    it.single<UrlHandler> { parameters -> lazyCoreModuleLambda2(this, parameters) }
    it.single<ExitTrigger> { parameters -> lazyCoreModuleLambda3(this, parameters) }
    // One I18nManagerImpl instance answers requests for I18nManagerImpl, I18n and I18nManager, so
    // translation state is shared across all three views.
    it.single<I18nManagerImpl> { parameters -> lazyCoreModuleLambda4(this, parameters) } binds arrayOf(
        I18n::class,
        I18nManager::class,
    )
    // Binding TimeSource as well lets consumers that ask only for the plain TimeSource receive
    // this same instance with comparable marks.
    it.single<TimeSource.WithComparableMarks> { parameters -> lazyCoreModuleLambda5(this, parameters) } binds arrayOf(
        TimeSource::class,
        TimeSource.WithComparableMarks::class,
    )
    it.single<BackgroundTaskScheduler> { parameters -> lazyCoreModuleLambda6(this, parameters) }
    it.single<RemoteOs> { parameters -> lazyCoreModuleLambda7(this, parameters) }
    it.single<SignatureManager> { parameters -> lazyCoreModuleLambda8(this, parameters) }
    it.single<Notifications> { parameters -> lazyCoreModuleLambda9(this, parameters) }
    it.single<WellKnownPaths> { parameters -> lazyCoreModuleLambda10(this, parameters) }
    it.single<IntellijPreferenceManager> { parameters -> lazyCoreModuleLambda11(this, parameters) }
    // The qualifier makes this definition invisible to an unqualified get<FusAssistantProvider>();
    // callers must pass named("default") to resolve it.
    it.single<FusAssistantProvider>(named("default")) { parameters -> lazyCoreModuleLambda12(this, parameters) }
    it.single<JetBrainsAnalytics> { parameters -> lazyCoreModuleLambda13(this, parameters) }
    // Requests for StatisticsManager and StatisticsManagerImpl return the same object.
    it.single<StatisticsManagerImpl> { parameters -> lazyCoreModuleLambda14(this, parameters) } bind StatisticsManager::class
    it.single<EndUserAgreementManager> { parameters -> lazyCoreModuleLambda15(this, parameters) }
    it.single<ServiceManager> { parameters -> lazyCoreModuleLambda16(this, parameters) }
    it.single<ExeIconProvider> { parameters -> lazyCoreModuleLambda17(this, parameters) }
    it.single<ApplicationsRefresher> { parameters -> lazyCoreModuleLambda22(this, parameters) }
    it.single<CacheManagerFactory> { parameters -> lazyCoreModuleLambda23(this, parameters) }
    it.single<FileUtils> { parameters -> lazyCoreModuleLambda24(this, parameters) }
    it.single<StorageUtils> { parameters -> lazyCoreModuleLambda25(this, parameters) }
    // UIGlobalState resolves to this manager, so readers and the writer see one state object.
    it.single<UIGlobalStateManager> { parameters -> lazyCoreModuleLambda26(this, parameters) } bind UIGlobalState::class
    // WindowManager lookups get this WindowManagerImpl instance.
    it.single<WindowManagerImpl> { parameters -> lazyCoreModuleLambda27(this, parameters) } bind WindowManager::class
    it.single<HostResolver> { parameters -> lazyCoreModuleLambda28(this, parameters) }
    // ServiceGenerator lookups get this generator instance.
    it.single<DataloreServiceGeneratorImpl> { parameters -> lazyCoreModuleLambda29(this, parameters) } bind ServiceGenerator::class
    // Also qualified, so lookups must name "channelSerializers"; a second SerializersModule under
    // another name can live beside it without clashing.
    it.single<SerializersModule>(named("channelSerializers")) { parameters -> lazyCoreModuleLambda36(this, parameters) }
    it.single<ToolInstanceHelper> { parameters -> lazyCoreModuleLambda37(this, parameters) }
    // Each worker is registered under its own type and also under ChannelStateWorker, so
    // getAll<ChannelStateWorker>() can list every worker as a single instance; adding a new worker
    // needs the same bind to be found that way.
    it.single<IdleStateWorker> { parameters -> lazyCoreModuleLambda39(this, parameters) } bind ChannelStateWorker::class
    it.single<PrepareInstallationStateWorker> { parameters -> lazyCoreModuleLambda40(this, parameters) } bind ChannelStateWorker::class
    it.single<PreinstallingStateWorker> { parameters -> lazyCoreModuleLambda41(this, parameters) } bind ChannelStateWorker::class
    it.single<RefreshStateWorker> { parameters -> lazyCoreModuleLambda42(this, parameters) } bind ChannelStateWorker::class
    it.single<CheckingForUpdatesStateWorker> { parameters -> lazyCoreModuleLambda43(this, parameters) } bind ChannelStateWorker::class
    it.single<DownloadStateWorker> { parameters -> lazyCoreModuleLambda44(this, parameters) } bind ChannelStateWorker::class
    it.single<PatchDownloadStateWorker> { parameters -> lazyCoreModuleLambda45(this, parameters) } bind ChannelStateWorker::class
    it.single<VerificationStateWorker> { parameters -> lazyCoreModuleLambda46(this, parameters) } bind ChannelStateWorker::class
    it.single<PatchVerificationStateWorker> { parameters -> lazyCoreModuleLambda47(this, parameters) } bind ChannelStateWorker::class
    it.single<BackupVerificationStateWorker> { parameters -> lazyCoreModuleLambda48(this, parameters) } bind ChannelStateWorker::class
    it.single<UnpackStateWorker> { parameters -> lazyCoreModuleLambda49(this, parameters) } bind ChannelStateWorker::class
    it.single<PatchingStateWorker> { parameters -> lazyCoreModuleLambda50(this, parameters) } bind ChannelStateWorker::class
    it.single<InstallingStateWorker> { parameters -> lazyCoreModuleLambda51(this, parameters) } bind ChannelStateWorker::class
    it.single<SelfUpdateStateWorker> { parameters -> lazyCoreModuleLambda52(this, parameters) } bind ChannelStateWorker::class
    it.single<SelfUpdatePendingStateWorker> { parameters -> lazyCoreModuleLambda53(this, parameters) } bind ChannelStateWorker::class
    it.single<ConfiguringAfterInstallStateWorker> { parameters -> lazyCoreModuleLambda54(this, parameters) } bind ChannelStateWorker::class
    it.single<ConfiguringAfterUpdateStateWorker> { parameters -> lazyCoreModuleLambda55(this, parameters) } bind ChannelStateWorker::class
    it.single<UpdatePendingStateWorker> { parameters -> lazyCoreModuleLambda56(this, parameters) } bind ChannelStateWorker::class
    it.single<RefreshingPendingUpdateStateWorker> { parameters -> lazyCoreModuleLambda57(this, parameters) } bind ChannelStateWorker::class
    it.single<CancellingPendingUpdateStateWorker> { parameters -> lazyCoreModuleLambda58(this, parameters) } bind ChannelStateWorker::class
    it.single<ApplyingConfiguratorStateWorker> { parameters -> lazyCoreModuleLambda59(this, parameters) } bind ChannelStateWorker::class
    it.single<ResettingSettingsStateWorker> { parameters -> lazyCoreModuleLambda60(this, parameters) } bind ChannelStateWorker::class
    it.single<UpdateFailedStateWorker> { parameters -> lazyCoreModuleLambda61(this, parameters) } bind ChannelStateWorker::class
    it.single<UninstallStateWorker> { parameters -> lazyCoreModuleLambda62(this, parameters) } bind ChannelStateWorker::class
    it.single<ConfigurationPendingStateWorker> { parameters -> lazyCoreModuleLambda63(this, parameters) } bind ChannelStateWorker::class
    it.single<ChannelStateWorkers> { parameters -> lazyCoreModuleLambda64(this, parameters) }
    it.single<SystemInfoProvider> { parameters -> lazyCoreModuleLambda65(this, parameters) }
    it.single<ChangeOptionsCalculator> { parameters -> lazyCoreModuleLambda67(this, parameters) }
    it.single<ToolManager> { parameters -> lazyCoreModuleLambda68(this, parameters) }
    it.single<AppRestartInhibitor> { parameters -> lazyCoreModuleLambda69(this, parameters) }
    it.single<ToolManagerProvider> { parameters -> lazyCoreModuleLambda70(this, parameters) }
    it.single<ToolCleanupManager> { parameters -> lazyCoreModuleLambda71(this, parameters) }
    // One manager serves both the presenter and provider roles, so a dialog shown through one is
    // visible to the other.
    it.single<ToolboxVersionUpdateDialogManager> { parameters -> lazyCoreModuleLambda72(this, parameters) } binds arrayOf(
        ToolboxVersionUpdateDialogPresenter::class,
        ToolboxVersionUpdateDialogProvider::class,
    )
    it.single<InstallCommandFactory> { parameters -> lazyCoreModuleLambda73(this, parameters) }
    it.single<InstallCommandHandlers> { parameters -> lazyCoreModuleLambda74(this, parameters) }
}
