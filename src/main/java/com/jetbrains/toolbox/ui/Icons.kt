/*
 * Loads the application icon from the classpath once, on first use; if the resource is missing or
 * reading fails, the failure is logged and the icon stays null.
 */
package com.jetbrains.toolbox.ui

import java.awt.image.BufferedImage
import javax.imageio.ImageIO

import org.tinylog.kotlin.Logger

object Icons {
    val appIcon: BufferedImage? by lazy {
        try {
            Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use {
                ImageIO.read(it)
            }
        } catch(t: Throwable) {
            Logger.error(t)
            null
        }
    }
}
