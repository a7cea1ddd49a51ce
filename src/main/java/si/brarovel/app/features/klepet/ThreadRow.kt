/*
 * Defines the kinds of row a chat thread list can show, each with a key that identifies it in the
 * list. Rows built from a message take their key from the message id, while the other rows use
 * fixed strings.
 */
package si.brarovel.app.features.klepet

import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.ChatMessage

/** A flattened row of the thread, so the list can key it. */
internal sealed interface ThreadRow {
    val key: String

    /**
     * The "day-" prefix keeps this key apart from the Bubble key of the same message.
     */
    data class Day(val message: ChatMessage) : ThreadRow { override val key = "day-${message.id}" }
    data class Bubble(val message: ChatMessage, val grouped: Boolean) : ThreadRow {
        override val key = message.id
    }
    data class Typing(val names: List<String>) : ThreadRow { override val key = "typing" }
    data class Receipt(val message: ChatMessage, val conversation: ChatConversation) : ThreadRow {
        /**
         * The key is fixed, so it does not change with the message or conversation.
         */
        override val key = "receipt"
    }
    data object Bottom : ThreadRow { override val key = "bottom" }
    data object LoadOlder : ThreadRow { override val key = "older" }
    data object Empty : ThreadRow { override val key = "empty" }
    data class Error(val message: String) : ThreadRow { override val key = "error" }
}
