/*
 * Composition locals hand the chat and notifications stores down to composables.
 */
package si.brarovel.app.features.navigation

import androidx.compose.runtime.compositionLocalOf
import si.brarovel.app.core.api.NotificationsStore
import si.brarovel.app.core.chat.ChatStore

/**
 * Reading either local without a provider throws IllegalStateException.
 */
val LocalChat = compositionLocalOf<ChatStore> { error("ChatStore ni na voljo") }
val LocalNotifications = compositionLocalOf<NotificationsStore> { error("NotificationsStore ni na voljo") }
