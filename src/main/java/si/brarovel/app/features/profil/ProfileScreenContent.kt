/*
 * Renders the signed-in user's profile: an identity card, editable contact fields, a password
 * change form, a sign-out button, a customer-only account deletion section and the API base
 * address. Every value shown or edited lives in MutableState objects owned by the caller, so this
 * composable only reads them and writes user input back. The password change and sign-out work is
 * launched in the caller's coroutine scope. The password change and deletion cancellation share
 * the busy, error and note states, so their outcomes show in the notes near the top of the screen.
 */
package si.brarovel.app.features.profil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.SessionUser
import si.brarovel.app.core.models.UserRole
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.OkNote
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/**
 * Renders the profile screen into the caller's column. All state is owned by the caller and only
 * read or written here.
 */
@Composable
internal fun ColumnScope.ProfileScreenContent(
    user: SessionUser?,
    scope: CoroutineScope,
    error: MutableState<String?>,
    note: MutableState<String?>,
    name: MutableState<String>,
    phone: MutableState<String>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    busy: MutableState<Boolean>,
    deletePassword: MutableState<String>,
    confirmDelete: MutableState<Boolean>,
) {
            // The identity card appears only when a user is passed in; a null user skips it
            // entirely, and the rest of the screen still renders.
            if (user != null) {
                Column(
                    modifier = Modifier.brarovelCard(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(user.name, style = T.headline)
                    Text(user.email, color = AppTheme.mist, style = T.subheadline)
                    // ADMIN gets the Accent tone and every other role gets Gray.
                    Badge(
                        user.role.label,
                        if (user.role == UserRole.ADMIN) BadgeTone.Accent else BadgeTone.Gray,
                        Modifier.padding(top = 4.dp),
                    )
                }
            }


            // ---- Ekipa: pregled kot stranka ----
            if (Session.isTeam && Session.customerPreview) {
                // This shows only while a team member previews the app as a customer. Tapping it
                // sets Session.customerPreview to false, so the condition that shows this button
                // no longer holds.
                PrimaryButton(
                    "Nazaj v dashboard",
                    { Session.customerPreview = false },
                    icon = Icons.AutoMirrored.Outlined.Undo,
                )
            }


            // The error and the note are checked separately, so both can show at once; a null
            // value hides its note.
            error.value?.let { ErrorNote(it) }
            note.value?.let { OkNote(it) }


            Column(
                modifier = Modifier.brarovelCard(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Eyebrow("Podatki")
                LabeledField("Ime") {
                    // These fields write straight into the caller's name and phone state; this
                    // card has no save action of its own.
                    NameFieldContent(name)
                }
                LabeledField("Telefon") {
                    PhoneFieldContent(phone)
                }
            }


            Column(
                modifier = Modifier.brarovelCard(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Eyebrow("Geslo")
                LabeledField("Trenutno geslo") {
                    CurrentPasswordFieldContent(currentPassword)
                }
                LabeledField("Novo geslo", hint = "Vsaj 8 znakov.") {
                    NewPasswordFieldContent(newPassword)
                }
                // The button is enabled only when no work is running, the current password is not
                // empty and the new password has at least 8 characters. For example, a 7-character
                // new password keeps it disabled, which matches the field hint.
                GhostButton(
                    "Zamenjaj geslo",
                    ChangePasswordAction(scope, busy, error, note, currentPassword, newPassword),
                    enabled = !busy.value && currentPassword.value.isNotEmpty() && newPassword.value.length >= 8,
                )
            }


            // The sign-out button does not check busy, so it stays enabled while other work is
            // running.
            GhostButton("Odjava", { scope.launch { SignOutAction() } }, destructive = true)


            // Stranka lahko izbriše račun sama (ekipa ne).
            if (Session.user?.role == UserRole.CUSTOMER) {
                // The deletion section checks the role on Session.user, not on the user parameter
                // passed to this composable.
                Column(
                    modifier = Modifier.brarovelCard(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Eyebrow("Izbris računa")
                    Text(
                        "Dostop ti odvzamemo takoj, račun pa dokončno izbrišemo čez 30 dni — " +
                            "do takrat izbris lahko prekličeš. Rezervacije in izdani računi ostanejo " +
                            "v naši dokumentaciji.",
                        color = AppTheme.mist, style = T.caption,
                    )
                    val pending = Session.user
                    // A user already awaiting deletion gets the cancel branch. Any other case,
                    // including a null Session.user, gets the password and delete branch.
                    if (pending != null && pending.isAwaitingDeletion) {
                        // Zahteva za izbris že čaka; do izbrisa jo lahko prekličeš.
                        Text(
                            "Račun se briše" + (pending.deleteAfter?.let { " (dokončno ${SL.date(it)})" } ?: "") + ".",
                            color = AppTheme.redText, style = T.subheadline,
                        )
                        GhostButton(
                            "Prekliči izbris",
                            {
                                // Busy is set and the old error is cleared before the call, which
                                // disables the other busy-gated buttons. A thrown Exception
                                // becomes the error text. Busy is reset after either outcome
                                // because the catch does not rethrow.
                                scope.launch {
                                    busy.value = true; error.value = null
                                    try { Session.cancelDeletion() } catch (e: Exception) { error.value = e.userMessage }
                                    busy.value = false
                                }
                            },
                            enabled = !busy.value,
                        )
                    } else {
                    // The delete button needs a non-empty password and no running work. It only
                    // sets confirmDelete to true; the caller owns that flag, and no deletion
                    // request is sent from here.
                    LabeledField("Potrdite z geslom") {
                        DeletePasswordFieldContent(deletePassword)
                    }
                    // Zahteva potrditev izbrisa.
                    GhostButton(
                        "Izbriši račun",
                        { confirmDelete.value = true },
                        enabled = !busy.value && deletePassword.value.isNotEmpty(),
                        destructive = true,
                    )
                    }
                }
            }


            // The current Api.baseUrl is shown as dim, centered monospace text at the bottom of
            // the screen.
            Text(
                "API: ${Api.baseUrl}", color = AppTheme.mist.copy(alpha = 0.6f),
                style = T.caption2.copy(fontFamily = FontFamily.Monospace),
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
            )
}
