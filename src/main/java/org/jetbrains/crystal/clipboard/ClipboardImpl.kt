/*
 * Reads the system clipboard and turns each data flavor it offers into a typed attachment keyed by
 * attachment type. Flavors that throw or match no type are logged and dropped, and if none remain
 * the content is null.
 */
package org.jetbrains.crystal.clipboard

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import okio.Path.Companion.toOkioPath
import org.jetbrains.crystal.image.toImageBitmap
import org.tinylog.Logger

object ClipboardImpl {

    private val systemClipboard = Toolkit.getDefaultToolkit().systemClipboard
    /**
     * Queried anew on every access.
     */
    val content: ClipboardContent?
        get() = systemClipboard.getContents(null)?.toClipboardContent()

}

/**
 * The exact file-list and image flavors are checked first, and any other flavor falls back to its
 * MIME base type plus a runtime check on the data.
 */
private fun toAttachment(flavor: DataFlavor, data: Any): Attachment<*>? {
    if (flavor == DataFlavor.javaFileListFlavor) {
        val files = (data as List<*>).map { (it as File).toOkioPath() }
        return Attachment(AttachmentTypes.Application.FILES, files)
    }

    if (flavor == DataFlavor.imageFlavor) {
        return Attachment(AttachmentTypes.Image.IMAGE, (data as Image).toImageBitmap())
    }

    // Strips parameters and case, so "text/plain; charset=UTF-8" becomes "text/plain".
    val mimeType = flavor.mimeType.split(";").first().trim().lowercase()
    return when {
        mimeType == "text/plain" && data is String -> Attachment(AttachmentTypes.Text.PLAIN, data)
        mimeType == "text/html" && data is String -> Attachment(AttachmentTypes.Text.HTML, data)
        mimeType == "text/uri-list" && data is String -> Attachment(AttachmentTypes.Text.URI, data)
        mimeType == "image/png" && data is Image -> Attachment(AttachmentTypes.Image.IMAGE, data.toImageBitmap())
        mimeType == "image/jpeg" && data is Image -> Attachment(AttachmentTypes.Image.IMAGE, data.toImageBitmap())
        else -> null
    }
}

/**
 * When several flavors yield the same type, associateBy keeps the last one.
 */
internal fun Transferable.toClipboardContent(): ClipboardContent? =
    transferDataFlavors
        .mapNotNull { flavor ->
            val attachment = try {
                val data = getTransferData(flavor)
                toAttachment(flavor, data)
            } catch (e: Throwable) {
                Logger.debug(e, "Failed to convert $this to clipboard content")
                null
            }
            if (attachment == null) {
                Logger.debug { "Not found suitable content type for $this" }
            }
            attachment
        }
        .associateBy { it.type }
        .takeIf { it.isNotEmpty() }
        ?.let(::ClipboardContentImpl)
