package com.jetbrains.toolbox.platform.image

/**
 * Names an image that an [com.jetbrains.toolbox.platform.ui.images.ImageProvider] resolves; made by
 * [imageKey].
 */
interface ImageKey
