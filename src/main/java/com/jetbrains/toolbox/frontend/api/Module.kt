package com.jetbrains.toolbox.frontend.api

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

// Each entity type is registered as a singleton, qualified by its companion's type.
val frontendApiModule = module {
    // Distinct qualifiers let several EntityType<*> singletons coexist; under the bare type alone
    // these two bindings would clash.
    single<EntityType<*>>(TypeQualifier(FrontendDialogEntity.Companion::class)) { FrontendDialogEntity }
    single<EntityType<*>>(TypeQualifier(FrontendSettingsEntity.Companion::class)) { FrontendSettingsEntity }
}
