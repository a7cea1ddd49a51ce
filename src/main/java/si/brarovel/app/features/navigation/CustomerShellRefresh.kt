/*
 * Suspends until the given notifications store finishes its refresh call.
 */
package si.brarovel.app.features.navigation

import si.brarovel.app.core.api.NotificationsStore

/**
 * Refreshes the customer's notifications.
 */
internal suspend fun refreshNotifications(notifications: NotificationsStore) {
    notifications.refresh()
}
