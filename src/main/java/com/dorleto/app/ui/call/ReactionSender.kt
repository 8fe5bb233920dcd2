/*
 * Binds one reaction string to a send callback as a parameterless click handler.
 */
package com.dorleto.app.ui.call

internal fun ReactionSender(onSendReaction: (String) -> Unit, reaction: String): () -> Unit{
  return {
    onSendReaction(reaction)
  }
}
