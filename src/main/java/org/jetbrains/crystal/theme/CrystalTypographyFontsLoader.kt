/*
 * Reads a classpath resource, such as a font file, fully into a byte array and closes the stream.
 */
package org.jetbrains.crystal.theme

object CrystalTypographyFontsLoader {

    fun loadFontFromResources(resource: String): ByteArray {
        return this::class.java.classLoader.getResourceAsStream(resource).use { it.readAllBytes() }
    }
}
