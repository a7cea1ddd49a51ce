package si.brarovel.app.features.navigation

import si.brarovel.app.core.api.NotificationsStore

/**
 * Refreshes the notification store once.
 */
private suspend fun refreshNotifications(notifications: NotificationsStore) {
    // Any exception thrown by refresh reaches the caller, because nothing is caught here.
    notifications.refresh()
}
