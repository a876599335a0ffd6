package com.jetbrains.toolbox.tools.model

/**
 * An add-on that a part of the program attaches to a tool. Serialized polymorphically: each kind
 * registers its serializer through an [ExtensionRegistrar], and kinds nobody registers decode as
 * [UnknownExtension].
 */
interface ToolExtension

/**
 * Convenience function for [InstalledTool] when working with [ToolExtension]:
 * replaces every extension of type [E] with the result of [block].
 */
inline fun <reified E : ToolExtension> InstalledTool.withModifiedExtension(block: E.() -> E) = copy(extensions = extensions.map {
    // Replaces every matching extension, not only the first, and keeps the list order.
    if (it is E) it.block() else it
})

/**
 * Convenience function for [InstalledTool] when working with [ToolExtension]:
 * modifies the extensions of type [E], or appends the result of [block] called on `null` if there is none.
 */
inline fun <reified E : ToolExtension> InstalledTool.withExtension(block: E?.() -> E) =
    if (extensions.any { it is E }) {
        copy(extensions = extensions.map {
            if (it is E) it.block() else it
        })
    } else {
        // With no E present, block runs on a null receiver and its result is appended last.
        copy(extensions = extensions + null.run(block))
    }

/**
 * Removes all extensions of type [E].
 */
inline fun <reified E : ToolExtension> InstalledTool.withoutExtension() = copy(extensions = extensions.filterNot { it is E })
