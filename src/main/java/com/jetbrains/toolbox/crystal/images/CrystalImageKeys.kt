/*
 * Declares a fixed set of image keys, each built by imageKey from the CrystalImageKeys class and a
 * resource name, and exposes allKeys to return them together as one list. The list in allKeys is
 * written out by hand, so a key added to the object is missing from it until it is also added
 * there.
 */
package com.jetbrains.toolbox.crystal.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Every key passes this object's KClass as its first argument, so all keys share one owner class
 * and differ only by their name string.
 */
object CrystalImageKeys {
  val account = imageKey(CrystalImageKeys::class, "account")
  val admin = imageKey(CrystalImageKeys::class, "admin")
  val bell = imageKey(CrystalImageKeys::class, "bell")
  val blog = imageKey(CrystalImageKeys::class, "blog")
  val checkmark = imageKey(CrystalImageKeys::class, "checkmark")
  /**
   * Multi-word keys use dot-separated lowercase names while the property uses camelCase, e.g.
   * contextHelp maps to context.help; youTube below is an exception and maps to youtube without a
   * dot.
   */
  val contextHelp = imageKey(CrystalImageKeys::class, "context.help")
  val copy = imageKey(CrystalImageKeys::class, "copy")
  val delete = imageKey(CrystalImageKeys::class, "delete")
  val documentation = imageKey(CrystalImageKeys::class, "documentation")
  val download = imageKey(CrystalImageKeys::class, "download")
  val drag = imageKey(CrystalImageKeys::class, "drag")
  val dropdown = imageKey(CrystalImageKeys::class, "dropdown")
  val expand = imageKey(CrystalImageKeys::class, "expand")
  val externalLink = imageKey(CrystalImageKeys::class, "external.link")
  val favorite = imageKey(CrystalImageKeys::class, "favorite")
  val favoriteOutlined = imageKey(CrystalImageKeys::class, "favorite.outlined")
  val feedback = imageKey(CrystalImageKeys::class, "feedback")
  val gift = imageKey(CrystalImageKeys::class, "gift")
  val global = imageKey(CrystalImageKeys::class, "global")
  val help = imageKey(CrystalImageKeys::class, "help")
  val home = imageKey(CrystalImageKeys::class, "home")
  val info = imageKey(CrystalImageKeys::class, "info")
  val issueTracker = imageKey(CrystalImageKeys::class, "issue.tracker")
  val link = imageKey(CrystalImageKeys::class, "link")
  val lock = imageKey(CrystalImageKeys::class, "lock")
  val marketplace = imageKey(CrystalImageKeys::class, "marketplace")
  val moreVert = imageKey(CrystalImageKeys::class, "more.vert")
  val restart = imageKey(CrystalImageKeys::class, "restart")
  val settings = imageKey(CrystalImageKeys::class, "settings")
  val slack = imageKey(CrystalImageKeys::class, "slack")
  val warning = imageKey(CrystalImageKeys::class, "warning")
  val whatsNew = imageKey(CrystalImageKeys::class, "whats.new")
  val windows = imageKey(CrystalImageKeys::class, "windows")
  val x = imageKey(CrystalImageKeys::class, "x")
  val youTube = imageKey(CrystalImageKeys::class, "youtube")
}

/**
 * Returns all 35 keys in declaration order; as an extension on the object it is called as
 * CrystalImageKeys.allKeys().
 */
fun CrystalImageKeys.allKeys(): List<ImageKey> = listOf(
  account,
  admin,
  bell,
  blog,
  checkmark,
  contextHelp,
  copy,
  delete,
  documentation,
  download,
  drag,
  dropdown,
  expand,
  externalLink,
  favorite,
  favoriteOutlined,
  feedback,
  gift,
  global,
  help,
  home,
  info,
  issueTracker,
  link,
  lock,
  marketplace,
  moreVert,
  restart,
  settings,
  slack,
  warning,
  whatsNew,
  windows,
  x,
  youTube,
)
