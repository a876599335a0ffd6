package com.jetbrains.toolbox.crystal.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Hand-written list in declaration order; a key omitted here stays absent from every caller.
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
