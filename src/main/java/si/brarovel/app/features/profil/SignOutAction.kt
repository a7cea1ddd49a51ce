/*
 * Suspends until Session.signOut() returns, so it must run inside a coroutine.
 */
package si.brarovel.app.features.profil

import si.brarovel.app.core.api.Session

internal suspend fun SignOutAction() {
    Session.signOut()
}
