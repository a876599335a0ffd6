package com.jetbrains.toolbox.platform.image

import kotlin.reflect.KClass

/**
 * Names an image that an [com.jetbrains.toolbox.platform.ui.images.ImageProvider] resolves; made by
 * [imageKey].
 */
interface ImageKey

/**
 * Create a new [ImageKey] defined by a given key value and a container class
 */
fun imageKey(container: KClass<*>, shortName: String): ImageKey = ImageKeyData(container.java.canonicalName, shortName)

/**
 * Check whether an image key is defined by a given class container
 */
fun ImageKey.isQualifiedBy(container: KClass<*>): Boolean = (this as ImageKeyData).qualifier == container.java.canonicalName

/**
 * Provide the simple name part of an image key
 */
fun ImageKey.shortName(): String = (this as ImageKeyData).shortName
