/*
 * Builds the signed-out account screen: a sign-in card with email and password fields, an error
 * note, a submit button and a link, then a registration card that can be expanded and a footer
 * note. All input, busy and register-toggle state lives in MutableState objects owned by the
 * caller, which this code only reads and writes. The button and the password field's Go key are
 * two ways to submit, and both pass the same scope, busy, email and password to
 * accountGuestSubmit. The caller's canSubmit gates both ways.
 */
package si.brarovel.app.features.stranka

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import si.brarovel.app.core.Brand
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.LinkButton
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.core.ui.openInApp

/**
 * The ColumnScope receiver places these children straight into the caller's Column, so the card,
 * register section, button and footer stack there rather than in a new layout.
 */
@Composable
internal fun ColumnScope.AccountGuestContent(
    showRegister: MutableState<Boolean>,
    scope: CoroutineScope,
    email: MutableState<String>,
    canSubmit: Boolean,
    context: Context,
    passwordFocus: FocusRequester,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The sign-in card keeps a fixed 14 dp gap between each of its children.
    Column(
                modifier = Modifier.brarovelCard(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Eyebrow(text = "Prijava")
                Text(
                    text = "Dobrodošli nazaj",
                    style = T.title2,
                )
                // Email and password fields get the same passwordFocus requester, so Next in one
                // can reach the other.
                LabeledField(
                    label = "E-pošta",
                    content = { AccountGuestEmailContent(email, passwordFocus) },
                )
                LabeledField(
                    label = "Geslo",
                    content = { AccountGuestPasswordContent(passwordFocus, canSubmit, scope, email, password, busy) },
                )
                // Shown while Session.errorMessage is non-null.
                AnimatedVisibility(
                    visible = Session.errorMessage != null,
                    enter = fadeIn(),
                    exit = fadeOut(),
                    content = AccountGuestAnimatedContent.errorNoteContent,
                )
                // Reading busy.value during composition makes the label and spinner recompose as
                // busy changes: true gives "Prijavljam…" with loading on, false gives "Prijava"
                // with loading off.
                val title = if (busy.value) "Prijavljam…" else "Prijava"
                val loading = busy.value
                // onClick gets an AccountGuestSubmit object rather than a lambda, and it submits
                // with the same four arguments as the keyboard path.
                PrimaryButton(
                    text = title,
                    onClick = AccountGuestSubmit(scope, busy, email, password),
                    enabled = canSubmit,
                    loading = loading,
                )
                // Opens the password page under Brand.webURL through openInApp, using the screen's
                // context.
                LinkButton(
                    text = "Pozabljeno geslo?",
                    onClick = { openInApp(context, "${Brand.webURL}/pozabljeno-geslo") },
                )
            }
    val registerVisible = showRegister.value
    val enter = fadeIn()
    // Slides in from a quarter of its height above.
    val initialOffsetY = { it: Int -> -it / 4 }
    // Only an enter transition is given: fade plus the slide. Hiding uses the library's default
    // exit.
    AnimatedVisibility(
                visible = registerVisible,
                enter = enter.plus(slideInVertically(initialOffsetY = initialOffsetY)),
                content = AccountGuestAnimatedContent.registerCardContent,
            )
    // The ghost button appears only while the register card is hidden. Tapping it sets
    // showRegister to true, which shows the card and removes the button in one recomposition.
    // Nothing here sets the flag back to false.
    if (!showRegister.value) {
        GhostButton(
            text = "Nimate računa? Registracija",
            onClick = { showRegister.value = true },
        )
    }
    // The footer note sits below both sections and shows whatever the login state is.
    Text(
                text = "Člani ekipe DJ Nova se prijavijo zgoraj s svojim računom ekipe.",
                modifier = Modifier.fillMaxWidth(),
                color = AppTheme.mist.copy(alpha = 0.7f),
                style = T.caption2,
                textAlign = TextAlign.Center,
            )
}
