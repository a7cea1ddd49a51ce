package si.brarovel.app.features.profil

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import si.brarovel.app.core.api.Session
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.ui.AppButton
import si.brarovel.app.core.ui.AppTextField
import si.brarovel.app.core.ui.Banner
import si.brarovel.app.core.ui.BannerKind
import si.brarovel.app.core.ui.ConfirmDialog
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.Section

@Composable
fun ProfileScreen() {
    val user = Session.user
    val scope = rememberCoroutineScope()

    // Initial values come from the session once; later session changes do not overwrite what was
    // typed.
    var name by rememberSaveable { mutableStateOf(user?.name ?: "") }
    var phone by rememberSaveable { mutableStateOf(user?.phone ?: "") }
    var currentPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }

    // Kept with remember only, so busy, error and note reset when the screen is recreated, while
    // field values survive.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }

    var deletePassword by rememberSaveable { mutableStateOf("") }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // autosave: po mirovanju ~1 s
    LaunchedEffect(name, phone) {
        // Reads the session when the effect runs rather than the user captured at composition.
        val current = Session.user ?: return@LaunchedEffect
        // A trimmed name shorter than 2 characters is never autosaved.
        if (name.trim().length < 2) return@LaunchedEffect
        // Skips the save when the fields already match the stored profile, including on first
        // composition. A null stored phone counts as "".
        if (name == current.name && phone == (current.phone ?: "")) return@LaunchedEffect
        // Each change to name or phone restarts this effect and cancels the pending delay, so a
        // save runs only after 1 s without edits. Typing "Ana" and stopping sends one save 1 s
        // after the last key.
        delay(1_000)
        saveProfile(
            busy = { busy = it }, error = { error = it }, note = { note = it },
            name = name, phone = phone,
        )
    }

    PageScroll(spacing = 24.dp) {
        // ---- Profil ----
        Section(title = "Profil") {
            AppTextField(value = name, onValueChange = { name = it }, label = "Ime in priimek")
            AppTextField(
                value = phone, onValueChange = { phone = it },
                label = "Telefon (opcijsko)", keyboard = KeyboardType.Phone,
            )
            user?.email?.let { Text("E-pošta: $it", style = MaterialTheme.typography.bodySmall) }
        }

        // ---- Geslo ----
        Section(title = "Geslo") {
            AppTextField(
                value = currentPassword, onValueChange = { currentPassword = it },
                label = "Trenutno geslo", keyboard = KeyboardType.Password, isPassword = true,
            )
            AppTextField(
                value = newPassword, onValueChange = { newPassword = it },
                label = "Novo geslo", keyboard = KeyboardType.Password,
                isPassword = true, supporting = "Vsaj 8 znakov",
            )
            AppButton("Zamenjaj geslo", busy = busy,
                enabled = currentPassword.isNotEmpty() && newPassword.length >= 8) {
                scope.launch {
                    busy = true; error = null; note = null
                    try {
                        Session.changePassword(currentPassword, newPassword)
                        // Fields are cleared only on success; after an error the typed passwords
                        // stay.
                        currentPassword = ""; newPassword = ""
                        note = "Geslo je zamenjano."
                    } catch (e: CancellationException) { throw e
                    } catch (e: Exception) { error = e.userMessage
                    } finally { busy = false }
                }
            }
        }

        // ---- Odjava ----
        Section(title = "Seja") {
            AppButton("Odjavi se") { Session.logout() }
        }

        // ---- Izbris računa ----
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Nevarna območja", style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.error)
            Text(
                "Tu izbrišeš račun. Po potrditvi ti poteče seja. Nazaj se prijaviš z istim " +
                    "e-poštnim naslovom in geslom: račun je 30 dni viden kot \"se briše\", " +
                    "po 30 dneh pa se dokončno izbriše; vse to obdobje lahko še prekliceš. " +
                    "Najprej pa vsa sredstva na Haloo umakni na svoj bančni račun.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            AppTextField(
                value = deletePassword, onValueChange = { deletePassword = it },
                label = "Geslo", keyboard = KeyboardType.Password, isPassword = true,
            )
            OutlinedButton(onClick = { showDeleteDialog = true },
                modifier = Modifier.fillMaxWidth()) { Text("Izbriši račun") }
        }

        // busy is shared by autosave, password change and deletion, so this banner shows for all
        // three.
        if (busy) Banner("Shranjujem …", BannerKind.INFO)
        error?.let { Banner(it, BannerKind.ERROR) }
        note?.let { Banner(it, BannerKind.SUCCESS) }
    }

    if (showDeleteDialog) {
        ConfirmDialog(
            title = "Izbrisati račun?",
            message = "Do vsebine ne boš prišel več, čez 30 dni pa računa ne bo. " +
                "Do takrat lahko izbris prekličeš.",
            confirmText = "Izbriši",
            onConfirm = {
                scope.launch {
                    busy = true; error = null
                    try { Session.requestDeletion(deletePassword) }
                    catch (e: CancellationException) { throw e
                    } catch (e: Exception) { error = e.userMessage
                    } finally { busy = false }
                }
            },
            onDismiss = { showDeleteDialog = false },
            destructive = true,
        )
    }
}

/**
 * State is passed in as setters so this can update the screen's state. If the autosave effect
 * restarts mid-call, the call is cancelled and finally still clears busy.
 */
private suspend fun saveProfile(
    busy: (Boolean) -> Unit,
    error: (String?) -> Unit,
    note: (String?) -> Unit,
    name: String,
    phone: String,
) {
    busy(true); error(null); note(null)
    try {
        Session.updateProfile(name, phone)
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { error(e.userMessage)
    } finally { busy(false) }
}
