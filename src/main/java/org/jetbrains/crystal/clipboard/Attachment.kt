package org.jetbrains.crystal.clipboard

/**
 * One piece of the clipboard's content with its type.
 */
data class Attachment<T : Any>(val type: AttachmentType<T>, val value: T)
