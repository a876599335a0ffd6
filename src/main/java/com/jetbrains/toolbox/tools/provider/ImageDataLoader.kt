/*
 * Loads bundled SVG icons and backgrounds from classpath resources into ImageData. Each nested
 * object reads its files once, when it is first accessed, and a missing resource falls back to one
 * shared empty SVG.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.image.ImageData

internal object ImageDataLoader {

    /**
     * This zero-byte instance is returned for every resource that cannot be found.
     */
    val Empty = ImageData(ByteArray(0), ImageData.Type.SVG)

    object Subscriptions {
        object Icons {
            val APP = loadImageData("/subscriptions/icons/APP.svg")
            val DUL = loadImageData("/subscriptions/icons/DUL.svg")
        }

        object Backgrounds {
            val APP = loadImageData("/subscriptions/backgrounds/APP.svg")
            val DUL = loadImageData("/subscriptions/backgrounds/DUL.svg")
        }
    }

    object Tools {
        val AiAssistant = loadImageData("/tools/AiAssistant.svg")
        val DotCover = loadImageData("/tools/DotCover.svg")
        val DotPeek = loadImageData("/tools/DotPeek.svg")
        val ReSharper = loadImageData("/tools/ReSharper.svg")
        val ReSharperCpp = loadImageData("/tools/ReSharperCpp.svg")
    }

    private fun loadImageData(path: String): ImageData {
        val bytes = loadResource(path)

        return if (bytes != null) {
            ImageData(bytes, ImageData.Type.SVG)
        } else {
            Empty
        }
    }

    private fun loadResource(path: String): ByteArray? {
        // getResourceAsStream gives null for an absent resource, which yields null here; use
        // closes the stream after all bytes are read.
        return ImageDataLoader::class.java.getResourceAsStream(path)?.use { stream ->
            stream.readAllBytes()
        }
    }
}
