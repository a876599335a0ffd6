/*
 * Picks a Compose renderer for any entity at runtime. renderDynamic takes the entity's concrete
 * class and passes it to getRenderer, which asks the Koin root scope for an EntityRenderer
 * qualified by that class. It stores the result, or a placeholder text renderer when none is
 * found, per class so later calls skip Koin.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.rhizomedb.Entity
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import org.koin.core.Koin
import org.koin.core.qualifier.TypeQualifier

/**
 * Looks up [EntityRenderer]s registered in Koin, qualified by the entity class, and caches them per class.
 */
class EntityRendererHelper(private val koin: Koin) {
    private val moduleCache = ConcurrentHashMap<String, Any>()
    private val entityCache = ConcurrentHashMap<KClass<*>, EntityRenderer<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Entity> getRenderer(clazz: KClass<T>): EntityRenderer<T> = entityCache.getOrPut(clazz) {
        koin.scopeRegistry.rootScope.getOrNull(clazz = EntityRenderer::class, qualifier = TypeQualifier(clazz))
            ?: DummyRenderer
    } as EntityRenderer<T>

    @Composable
    fun renderDynamic(entity: Entity, modifier: Modifier = Modifier) {
        @Suppress("UNCHECKED_CAST")
        val clazz = entity::class as KClass<Entity>
        val renderer = getRenderer(clazz)
        renderer.render(entity, modifier)
    }

    // Fallback used when no renderer is registered for an entity class.
    private object DummyRenderer : EntityRenderer<Entity> {
        @Composable
        override fun render(entity: Entity, modifier: Modifier) {
            Text("No renderer for ${entity::class.simpleName}")
        }
    }
}
