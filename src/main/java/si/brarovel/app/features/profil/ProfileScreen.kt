/*
 * Shows and edits the session user's profile. Name and phone autosave after a pause in typing, the
 * password can be changed, and account deletion is requested through a confirmation dialog.
 * ProfileScreen owns all the state holders and hands them to ProfileScreenContent. The autosave,
 * password change and deletion request each set busy and clear error, report failures through
 * userMessage, and reset busy in finally.
 */
package si.brarovel.app.features.profil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.PageScroll

@Composable
fun ProfileScreen() {
    // May be null, in which case both fields start empty and autosave returns at once.
    val user = Session.user
    val scope = rememberCoroutineScope()

    // Seeded from the session user only when first created; text survives recreation through
    // rememberSaveable, while busy, error, note and the dialog flag start over.
    val name = rememberSaveable { mutableStateOf(user?.name ?: "") }
    val phone = rememberSaveable { mutableStateOf(user?.phone ?: "") }
    val currentPassword = rememberSaveable { mutableStateOf("") }
    val newPassword = rememberSaveable { mutableStateOf("") }

    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }

    val deletePassword = rememberSaveable { mutableStateOf("") }
    val showDeleteDialog = remember { mutableStateOf(false) }

    // autosave: po mirovanju ~1 s
    LaunchedEffect(name.value, phone.value) {
        // Each change to name or phone cancels the running block and starts a new one, so the
        // delay acts as a debounce: typing "Ana" quickly starts three blocks, and only the last
        // saves, one second after the final key.
        val current = Session.user ?: return@LaunchedEffect
        if (name.value.trim().length < 2) return@LaunchedEffect
        // A null phone counts as "", so an untouched screen never saves.
        if (name.value == current.name && phone.value == (current.phone ?: "")) return@LaunchedEffect
        delay(1_000)
        saveProfile(
            busy = { busy.value = it }, error = { error.value = it }, note = { note.value = it },
            name = name.value, phone = phone.value,
        )
    }

    PageScroll {
        ProfileScreenContent(
            user, scope, error, note, name, phone, currentPassword, newPassword,
            busy, deletePassword, showDeleteDialog,
        )
    }

    // The typed deletePassword is sent; a failure appears in error.
    if (showDeleteDialog.value) {
        ConfirmDialog(
            title = "Izbrisati račun?",
            message = "Do vsebine ne boš prišel več, čez 30 dni pa računa ne bo. " +
                "Do takrat lahko izbris prekličeš.",
            confirmLabel = "Izbriši",
            onConfirm = {
                scope.launch {
                    busy.value = true; error.value = null
                    try { Session.requestDeletion(deletePassword.value) }
                    catch (e: CancellationException) { throw e
                    } catch (e: Exception) { error.value = e.userMessage
                    } finally { busy.value = false }
                }
            },
            onDismiss = { showDeleteDialog.value = false },
            destructive = true,
        )
    }
}

/** Zamenja geslo; polji se izpraznita le ob uspehu, po napaki vpisani gesli ostaneta. */
internal fun changePassword(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    note: MutableState<String?>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
) {
    scope.launch {
        // Clearing note keeps an earlier success message from showing beside a new error.
        busy.value = true; error.value = null; note.value = null
        try {
            Session.changePassword(currentPassword.value, newPassword.value)
            currentPassword.value = ""; newPassword.value = ""
            note.value = "Geslo je zamenjano."
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { error.value = e.userMessage
        } finally { busy.value = false }
    }
}

private suspend fun saveProfile(
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    note: (String?) -> Unit,
    name: String,
    phone: String,
) {
    busy(true); error(null); note(null)
    // CancellationException is rethrown so that an autosave cancelled by a newer edit is not shown
    // as an error, while finally still clears busy.
    try {
        Session.updateProfile(name, phone)
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { error(e.userMessage)
    } finally { busy(false) }
}
