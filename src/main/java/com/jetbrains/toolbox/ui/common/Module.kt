/*
 * Declares Koin modules that wire up the shared UI layer: entity types, a renderer, snackbar
 * handling, window management and an eagerly started rhizome worker. The second module includes
 * the first and adds the Compose setup and window service, so apps needing the full stack load
 * only that one.
 */
package com.jetbrains.toolbox.ui.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.ResourceLoader
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import com.jetbrains.toolbox.ui.rhizome.EntityRenderer
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import com.jetbrains.toolbox.ui.views.KitchenSinkRhizomeRenderer
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

val uiCommonModule = module {
    // Each entity type shares the EntityType binding, so the qualifier named after its companion
    // is the only way lookups tell them apart.
    single<EntityType<out Any?>>(named<KitchenSinkTabEntity.Companion>()) { KitchenSinkTabEntity }
    single<EntityType<out Any?>>(named<KitchenSinkRhizomeContentEntity.Companion>()) { KitchenSinkRhizomeContentEntity }
    single<EntityType<out Any?>>(named<MediaTypeIconEntity.Companion>()) { MediaTypeIconEntity }

    single { EntityRendererHelper(getKoin()) }

    // Unlike the entity types, this qualifier uses the entity class itself, so renderer lookups
    // must key on that class.
    single<EntityRenderer<*>>(named<KitchenSinkRhizomeContentEntity>()) { KitchenSinkRhizomeRenderer() }

    // One instance serves both interfaces, so snackbars posted through SnackbarManager are the
    // ones SnackbarItemsProvider exposes.
    single { SnackbarManagerImpl(get()) } binds arrayOf(
        SnackbarManager::class,
        SnackbarItemsProvider::class
    )

    single { ComposeWindowManager() }
    single { FrontendWindowWorker(get()) }

    //Rhizome
    single<CommonRhizomeWorker>(createdAtStart = true) { CommonRhizomeWorker(get<CoroutineScope>()) }
}

val uiCommonModuleWithImpls = module {
    includes(uiCommonModule)
    // The third argument resolves by the string qualifier "rhizome", so that binding must use
    // exactly that name.
    single { CommonComposeSetupBase(get(), get(), get(named("rhizome")), get(), get(), get(), get()) }
    // Created with the container, since it runs the windows of the process.
    single(createdAtStart = true) {
        // getOrNull lets the container start without a DownloadManager, passing null instead of a
        // ResourceLoader.
        ComposeWindowsService(get(), get(), getOrNull<DownloadManager>()?.let(::ResourceLoader), get(), get(), emptyList())
    }
}
