/*
 * Loads SVG icon bytes from classpath resources under /product, with one lazily initialized
 * property per icon. Each resource is read on first access and the bytes are kept for later reads.
 * Callers receive null instead of an exception when a resource is not packaged.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlin.io.readBytes

object IdeProductIcons {
  /**
   * getResource returns null for an absent path, and the safe call then skips readBytes. The
   * default lazy mode is synchronized, so concurrent first reads load the file once.
   */
  val clion: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/clion.svg")?.readBytes()
  }

  val fleet: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/fleet.svg")?.readBytes()
  }

  val goland: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/goland.svg")?.readBytes()
  }

  val idea: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/idea.svg")?.readBytes()
  }

  val phpstorm: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/phpstorm.svg")?.readBytes()
  }

  val pycharm: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/pycharm.svg")?.readBytes()
  }

  val rider: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/rider.svg")?.readBytes()
  }

  val rubymine: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/rubymine.svg")?.readBytes()
  }

  val rustrover: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/rustrover.svg")?.readBytes()
  }

  val webstorm: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/webstorm.svg")?.readBytes()
  }

  /**
   * The resource file name uses an underscore, unlike the property name.
   */
  val vsCode: ByteArray? by lazy {
    IdeProductIcons::class.java.getResource("/product/vs_code.svg")?.readBytes()
  }
}
