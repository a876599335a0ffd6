package org.jetbrains.crystal

import org.jsoup.nodes.Node

/**
 * A group of [Node]s representing either an inline display, or a block display.
 *
 * @property isBlock whether this group ([nodes]) should be displayed as a block element rather than an inline element.
 * @property nodes the nodes in this group.
 */
class NodeGroup(val isBlock: Boolean, val nodes: List<Node>)
