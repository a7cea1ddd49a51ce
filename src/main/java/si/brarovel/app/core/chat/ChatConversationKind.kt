/*
 * Serializable tag for whether a chat conversation is direct or a group.
 */
package si.brarovel.app.core.chat

import kotlinx.serialization.Serializable

@Serializable
enum class ChatConversationKind { DIRECT, GROUP }
