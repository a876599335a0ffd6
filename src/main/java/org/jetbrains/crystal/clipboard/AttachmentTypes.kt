/*
 * Fixed set of attachment keys, each pairing a MIME string with the value type that callers get
 * back from clipboard content.
 */
package org.jetbrains.crystal.clipboard

import androidx.compose.ui.graphics.ImageBitmap
import okio.Path

object AttachmentTypes {
    object Text {
        val PLAIN = AttachmentType<String>("text/plain")
        val HTML = AttachmentType<String>("text/html")
        val URI = AttachmentType<String>("text/uri-list")
    }

    object Image {
        /**
         * Image flavors and PNG or JPEG data all map to this one key.
         */
        val IMAGE = AttachmentType<ImageBitmap>("image/x-java-image")
    }

    object Application {
        val FILES = AttachmentType<List<Path>>("application/x-file-list")
    }
}
