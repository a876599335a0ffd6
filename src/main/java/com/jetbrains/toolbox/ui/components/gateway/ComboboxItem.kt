/*
 * Defines the kinds of suggestion entries (values, group headers, actions and dividers), each
 * exposing display text; equality ignores callbacks and a group's action.
 */
package com.jetbrains.toolbox.ui.components.gateway

import com.jetbrains.toolbox.viewmodel.ActionModel

sealed interface ComboboxItem {
  data class Value(override val text: String, val group: Group?, val onDelete: (() -> Unit)?) : ComboboxItem, SelectableComboboxItem {
    fun matches(filter: String): Boolean {
      // Case-insensitive substring match that rejects an exact match: for text "Main", filter "ai"
      // matches but "main" does not.
      return !text.equals(filter, ignoreCase = true) && text.contains(filter, ignoreCase = true)
    }

    // onDelete is not part of the identity
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Value
      if (text != other.text) return false
      if (group != other.group) return false
      return true
    }

    /**
     * Agrees with equals by leaving out onDelete.
     */
    override fun hashCode(): Int {
      return text.hashCode() + (group?.hashCode() ?: 0)
    }
  }

  data class Group(override val text: String, val action: ActionModel?) : ComboboxItem {
    /**
     * Only text decides equality, so group changes detected while building suggestions ignore
     * action.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Group
      return text == other.text
    }

    override fun hashCode(): Int {
      return text.hashCode()
    }
  }

  data class Action(override val text: String, val onClick: () -> Unit) : ComboboxItem, SelectableComboboxItem {
    /**
     * Two actions with the same text are equal whatever their onClick.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Action
      return text == other.text
    }

    override fun hashCode(): Int {
      return text.hashCode()
    }
  }

  /**
   * A line between groups of suggestions; its text only tells it apart from the others.
   */
  data class Divider(override val text: String) : ComboboxItem

  val text: String
}
