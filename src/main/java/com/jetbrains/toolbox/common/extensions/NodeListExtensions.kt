/*
 * Wraps a DOM NodeList as a Kotlin Iterable so it works with for loops and collection operations.
 * Each iterator call creates a fresh cursor that reads items by index and checks against the
 * list's current length.
 */
package com.jetbrains.toolbox.common.extensions

import org.w3c.dom.Node
import org.w3c.dom.NodeList

object NodeListExtensions {
    fun NodeList.toIterable(): Iterable<Node> {
        return NodeListIterable(delegate = this)
    }

    private class NodeListIterable(private val delegate: NodeList) : Iterable<Node> {
        override fun iterator(): Iterator<Node> {
            return NodeListIterator(delegate)
        }

        private class NodeListIterator(private val list: NodeList) : Iterator<Node> {
            /**
             * Each iterator keeps its own cursor, so separate iterations do not interfere.
             */
            private var currIndex = 0

            override fun hasNext(): Boolean {
                return currIndex < list.length
            }

            override fun next(): Node {
                return list.item(currIndex++)
            }
        }
    }
}
