package com.jetbrains.toolbox.crystal.images

import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Every key is built from this class and a lowercase name; multi-word names use dots, as in
 * "context.help", where properties use camel case.
 */
object CrystalImageKeys {
  /**
   * Adding or removing a key here also requires updating allKeys, which lists the keys by hand
   * rather than by reflection.
   */
  val Account = imageKey(CrystalImageKeys::class, "account")
  val Bell = imageKey(CrystalImageKeys::class, "bell")
  val Blog = imageKey(CrystalImageKeys::class, "blog")
  val Checkmark = imageKey(CrystalImageKeys::class, "checkmark")
  val ContextHelp = imageKey(CrystalImageKeys::class, "context.help")
  val Copy = imageKey(CrystalImageKeys::class, "copy")
  val Delete = imageKey(CrystalImageKeys::class, "delete")
  val Documentation = imageKey(CrystalImageKeys::class, "documentation")
  val Drag = imageKey(CrystalImageKeys::class, "drag")
  val Expand = imageKey(CrystalImageKeys::class, "expand")
  val ExternalLink = imageKey(CrystalImageKeys::class, "external.link")
  val Favorite = imageKey(CrystalImageKeys::class, "favorite")
  val FavoriteOutlined = imageKey(CrystalImageKeys::class, "favorite.outlined")
  val Feedback = imageKey(CrystalImageKeys::class, "feedback")
  val Gift = imageKey(CrystalImageKeys::class, "gift")
  val Global = imageKey(CrystalImageKeys::class, "global")
  val Help = imageKey(CrystalImageKeys::class, "help")
  val Home = imageKey(CrystalImageKeys::class, "home")
  val Info = imageKey(CrystalImageKeys::class, "info")
  val IssueTracker = imageKey(CrystalImageKeys::class, "issue.tracker")
  val Link = imageKey(CrystalImageKeys::class, "link")
  val Lock = imageKey(CrystalImageKeys::class, "lock")
  val Slack = imageKey(CrystalImageKeys::class, "slack")
  val WhatsNew = imageKey(CrystalImageKeys::class, "whats.new")
  val Windows = imageKey(CrystalImageKeys::class, "windows")
  val X = imageKey(CrystalImageKeys::class, "x")
  val YouTube = imageKey(CrystalImageKeys::class, "youtube")
}
