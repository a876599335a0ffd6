/*
 * Declares a Koin module that registers the feed components as singletons, each built on first
 * request from constructor arguments Koin resolves by type or qualifier. RemoteApplications is
 * also bound as RemoteApplicationsAccess and ApplicationsRefreshStep, so the FeedProvider reads
 * its feed from that same instance.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.machineId
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.manager.FeedProvider
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

val feedModule = module {
    single<FeedDownloader> {
        ApplicationFeedDownloader(get(), get(), get(), get(), get())
    }

    // Built the same way as the first downloader, but resolved only by the "jbclient" qualifier; a
    // plain get() for FeedDownloader returns the unqualified one.
    single<FeedDownloader> (named("jbclient")) {
        ApplicationFeedDownloader(get(), get(), get(), get(), get())
    }

    single<ApplicationFeedJSONLoader> {
        ApplicationFeedJSONLoader(get(), get(), get())
    }

    single<FeedFilterManager> {
        FeedFilterManagerImpl()
    }

    // The ids that the feed requests carry: this user's on this machine, and the machine's.
    single(named("userId")) { userIdOnMachine() }
    single(named("machineId")) { machineId() }

    single<FeedLocationProvider> {
        FeedLocationProvider(get(named("userId")), get(named("machineId")), get(), get(), get(), get())
    }

    single<LinkUpdater> {
        LinkUpdater(get(), get())
    }

    single<BuildMapper> {
        BuildMapperImpl()
    }

    single<RemoteApplications> {
        // getAll() passes a list of every registered definition of the needed type, qualified ones
        // included.
        RemoteApplications(get(), getAll(), get(), get(), get(), get(), get(), get(), get())
    } binds arrayOf(RemoteApplicationsAccess::class, ApplicationsRefreshStep::class)

    single<FeedProvider> {
        // Through the binds above, this resolves to the RemoteApplications singleton.
        FeedProviderImpl(get<RemoteApplicationsAccess>().remoteFeed, get())
    }

    single<InternalFeedProvider> {
        InternalFeedProvider(get(), get())
    }

    single<Capabilities> {
        val capabilitiesMap = toolboxAppCapabilitiesTemplate
        // Runs once, when Capabilities is first requested.
        capabilitiesMap.dumpCapabilities()
        Capabilities(capabilitiesMap)
    }
}
