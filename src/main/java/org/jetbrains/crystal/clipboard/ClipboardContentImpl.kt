/*
 * Serves typed lookups from a map of converted clipboard attachments.
 */
package org.jetbrains.crystal.clipboard

internal class ClipboardContentImpl(
    private val entries: Map<AttachmentType<*>, Attachment<*>>
) : ClipboardContent {

    override fun <T : Any> getData(type: AttachmentType<T>): T? {
        return getAttachment(type)?.value
    }

    fun <T : Any> getAttachment(type: AttachmentType<T>): Attachment<T>? {
        // The cast holds because toClipboardContent keys each attachment by its own type.
        @Suppress("UNCHECKED_CAST")
        return entries[type] as Attachment<T>?
    }
}
