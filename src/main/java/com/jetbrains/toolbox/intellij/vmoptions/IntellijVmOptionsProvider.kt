/*
 * Stores parsed VM options keyed by their kind, so lookups and replacements work per setting. Xmx
 * and GC each have a single slot, and system properties are keyed by name without "-D". Other
 * lines are keyed by their full text, and each comment line gets its own random key. The map keeps
 * insertion order, so options and toString list lines in their original order.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import java.util.UUID

open class IntellijVmOptionsProvider(options: List<VmOption>) : VmOptionsProvider {

    /**
     * With duplicate keys in the input, the later option's value wins and stays at the earlier
     * one's position.
     */
    protected val optionMap: MutableMap<Key, VmOption> = options.associateBy { it.getKey() }.toMutableMap()

    protected sealed interface Key {
        data object Xmx : Key

        data object GC : Key

        data class System(val name: String) : Key

        // Whole option string
        data class Unknown(val value: String) : Key

        // The random default id makes every comment key distinct, so identical comment lines are
        // never merged into one entry.
        data class Comment(val id: String = UUID.randomUUID().toString()) : Key
    }

    override val options: List<VmOption>
        get() = optionMap.values.toList()

    override val xmx: VmOption.Xmx?
        get() = optionMap[Key.Xmx] as? VmOption.Xmx

    override fun getSystemProperty(property: String): VmOption? {
        return optionMap[Key.System(property.getWithoutSystemPrefix())]
    }

    protected fun VmOption.getKey(): Key {
        return when (this) {
            is VmOption.Xmx -> Key.Xmx
            is VmOption.GC -> Key.GC
            is VmOption.System -> Key.System(name)
            is VmOption.Unknown -> when {
                value.startsWith("#") -> Key.Comment()
                else -> Key.Unknown(value)
            }
        }
    }

    protected fun String.getWithoutSystemPrefix(): String = removePrefix("-D")

    override fun toString(): String = optionMap.values.joinToString("\n")
}
