package com.intellij.station.comms.common.utils

import kotlinx.serialization.Serializable

/**
 * The format of an [Image]'s bytes.
 */
@Serializable
enum class ImageType { PNG, SVG }
