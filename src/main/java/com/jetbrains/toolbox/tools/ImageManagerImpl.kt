/*
 * Caches images in a concurrent map keyed by content digest and mirrors each one to a file under
 * the cache directory. An images.json index is rewritten on every store and reloaded in the
 * constructor. cacheImage and both convert overloads funnel into the synchronized store, while
 * resolve and getPathOrNull only read the map. ImageDataAsText supplies the public serializer,
 * which writes an image as one string.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.percentDecode
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.image.ImageManager
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import okio.ByteString.Companion.toByteString
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

private val cacheSerializer = MapSerializer(ImageId.serializer(), CacheValue.CachedImage.serializer())

/**
 * Keeps every image it is given by id, in memory and as a file in [cacheDirectory] (so that
 * desktop files and shortcuts can point at it); the index of cached images is kept beside them and
 * read back at start. Ids are digests of the image bytes.
 */
class ImageManagerImpl(
    private val fileSystem: FileSystem,
    private val cacheDirectory: Path,
) : ImageManager {
    private val cache = ConcurrentHashMap<ImageId, CacheValue>()
    private val indexFile = cacheDirectory.resolve("images.json")

    override val serializer: KSerializer<ImageData> = ImageDataAsText

    init {
        ImageManager.INSTANCE = this
        // A missing index means an empty cache. An unreadable or malformed one is logged and also
        // leaves the cache empty, since decoding fails before putAll runs.
        try {
            if (fileSystem.exists(indexFile)) {
                cache.putAll(Json.decodeFromString(cacheSerializer, fileSystem.read(indexFile) { readUtf8() }))
            }
        } catch (e: Exception) {
            Logger.warn(e, "Cannot read the image cache index $indexFile")
        }
    }

    override fun resolve(imageId: ImageId): ImageData? = (cache[imageId] as? CacheValue.CachedImage)?.imageData

    override suspend fun cacheImage(imageId: ImageId, provider: suspend () -> ImageData?): Boolean {
        // The provider is only invoked on a miss; a provider returning null yields false and
        // nothing is stored.
        if (cache[imageId] is CacheValue.CachedImage) return true
        val data = provider() ?: return false
        store(imageId, data)
        return true
    }

    // Gives null when the file was never written or has since been deleted, even though resolve
    // still returns the bytes.
    override fun getPathOrNull(imageId: ImageId): Path? =
        (cache[imageId] as? CacheValue.CachedImage)?.sourcePath?.takeIf { fileSystem.exists(it) }

    override suspend fun convert(imagePath: Path, pin: Boolean): ImageId? = try {
        // The type comes from the extension alone: logo.Svg is SVG, and every other name is tagged
        // PNG.
        val type = if (imagePath.name.endsWith(".svg", ignoreCase = true)) ImageData.Type.SVG else ImageData.Type.PNG
        val bytes = fileSystem.read(imagePath) { readByteArray() }
        ImageData(bytes, type).let { data -> idOf(data).also { store(it, data) } }
    } catch (e: Exception) {
        Logger.warn(e, "Cannot read image $imagePath")
        null
    }

    /**
     * Takes a data URL ("data:image/svg+xml;base64,...") or the bare text of an SVG image.
     */
    override fun convert(encodedImage: String): ImageId {
        // For "data:image/png;base64,<payload>", the header is everything before the first comma.
        // It ends in ";base64", so the body is Base64-decoded, and it lacks "svg", so the type is
        // PNG. Other headers have their body percent-decoded.
        val data = if (encodedImage.startsWith("data:")) {
            val header = encodedImage.substringBefore(',')
            val body = encodedImage.substringAfter(',')
            val bytes = if (header.endsWith(";base64")) Base64.getDecoder().decode(body)
                        else percentDecode(body)
            ImageData(bytes, if (header.contains("svg")) ImageData.Type.SVG else ImageData.Type.PNG)
        } else {
            ImageData(encodedImage.toByteArray(), ImageData.Type.SVG)
        }
        return idOf(data).also { store(it, data) }
    }

    // Identical bytes from any source map to one id, and so to one file.
    private fun idOf(data: ImageData) = ImageId(data.bytes.toByteString().sha256().hex())

    // Synchronized so that the check, the file write and the index rewrite do not interleave
    // between callers storing images at once.
    @Synchronized
    private fun store(imageId: ImageId, data: ImageData) {
        if (cache[imageId] is CacheValue.CachedImage) return
        // For example, an id "ab12…" with SVG data is written to ab12….svg.
        val file = cacheDirectory.resolve("${imageId.id}.${if (data.type == ImageData.Type.SVG) "svg" else "png"}")
        val path = try {
            fileSystem.createDirectories(cacheDirectory)
            fileSystem.write(file) { write(data.bytes) }
            file
        } catch (e: Exception) {
            Logger.warn(e, "Cannot write image $file")
            null
        }
        // If the write failed, the image is still cached in memory with a null path.
        cache[imageId] = CacheValue.CachedImage(data, path)
        try {
            // The whole index is rebuilt from the map on each store, keeping only CachedImage
            // entries; a failed write is only logged.
            val cached = cache.mapNotNull { (id, value) -> (value as? CacheValue.CachedImage)?.let { id to it } }.toMap()
            fileSystem.write(indexFile) { writeUtf8(Json.encodeToString(cacheSerializer, cached)) }
        } catch (e: Exception) {
            Logger.warn(e, "Cannot write the image cache index $indexFile")
        }
    }
}

/**
 * An image as text: its type, a colon, and its bytes in Base64.
 */
private object ImageDataAsText : KSerializer<ImageData> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ImageData", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ImageData) =
        encoder.encodeString("${value.type.name}:${Base64.getEncoder().encodeToString(value.bytes)}")

    /**
     * The text is split at the first colon, so "PNG:<base64>" gives type PNG. Base64 text contains
     * no colon, which keeps the split unambiguous.
     */
    override fun deserialize(decoder: Decoder): ImageData {
        val text = decoder.decodeString()
        return ImageData(Base64.getDecoder().decode(text.substringAfter(':')), ImageData.Type.valueOf(text.substringBefore(':')))
    }
}
