/*
 * Holds two AnimatedVisibility content lambdas: one shows the session error message, the other the
 * registration card.
 */
package si.brarovel.app.features.stranka

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.ui.ErrorNote

/** Stable composable lambdas extracted from [AccountScreen]'s `AnimatedVisibility` blocks. */
internal object AccountGuestAnimatedContent {

    /**
     * Shows nothing when Session.errorMessage is null, so the block may be visible yet empty.
     */
    internal val errorNoteContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Session.errorMessage?.let { ErrorNote(it) }
    }

    internal val registerCardContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        AccountRegisterCard()
    }
}
