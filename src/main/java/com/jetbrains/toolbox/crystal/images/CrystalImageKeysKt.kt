package com.jetbrains.toolbox.crystal.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Hand-written list in declaration order; a key omitted here stays absent from every caller.
 */
fun CrystalImageKeys.allKeys(): List<ImageKey> = listOf(
  Account,
  Bell,
  Blog,
  Checkmark,
  ContextHelp,
  Copy,
  Delete,
  Documentation,
  Drag,
  Expand,
  ExternalLink,
  Favorite,
  FavoriteOutlined,
  Feedback,
  Gift,
  Global,
  Help,
  Home,
  Info,
  IssueTracker,
  Link,
  Lock,
  Slack,
  WhatsNew,
  Windows,
  X,
  YouTube,
)
