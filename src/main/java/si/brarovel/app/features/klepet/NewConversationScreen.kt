/*
 * Lets the user search for people and start a conversation with those they pick. PeoplePicker
 * searches through the chat store from LocalChat and toggles people in and out of a snapshot list
 * that its caller owns. NewConversationScreen owns that list, an optional title, a busy flag and
 * an error message, and sends the selected ids and the title to the store's create call.
 * NewConversationSheet wraps the screen in a full-screen sheet and hands the created conversation
 * back to its caller.
 */
package si.brarovel.app.features.klepet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.chat.ChatConversation
import si.brarovel.app.core.chat.ChatPerson
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.T
import si.brarovel.app.features.navigation.LocalChat

/** Searchable multi-select of people. Mutates [selected] in place. */
@Composable
fun PeoplePicker(
    selected: SnapshotStateList<ChatPerson>,
    excludedIds: Set<String> = emptySet(),
) {
    val store = LocalChat.current
    var query by remember { mutableStateOf("") }
    // Null means no search has finished yet, which shows the loading row. A new query does not
    // reset it, so the previous results stay visible until the next search returns.
    var people by remember { mutableStateOf<List<ChatPerson>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keying on query cancels the running effect whenever the text changes. A keystroke within 200
    // ms therefore cancels the delay, and no search runs for the outdated query.
    LaunchedEffect(query) {
        // Debounce keystrokes before searching.
        delay(200)
        try {
            people = store.people(query)
            error = null
        } catch (e: CancellationException) {
            // Rethrowing lets a search that a newer query cancelled end quietly instead of being
            // shown as an error.
            throw e
        } catch (e: Exception) {
            error = e.userMessage
            // Setting an empty list leaves the loading state, so the empty-state message appears
            // under the error note.
            people = emptyList()
        }
    }

    // People in excludedIds are dropped from the visible results only. Anyone already in selected
    // is not touched.
    val visiblePeople = (people ?: emptyList()).filter { it.id !in excludedIds }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (selected.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip is shown per selected person. Tapping a chip removes every entry with
                // that person's id, not just the tapped one.
                for (person in selected) {
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(AppTheme.accent.copy(alpha = 0.1f), CircleShape)
                            .border(1.dp, AppTheme.accent.copy(alpha = 0.4f), CircleShape)
                            .clickable { selected.removeAll { it.id == person.id } }
                            .padding(start = 12.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(person.name, color = AppTheme.accent, style = T.caption)
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Odstrani ${person.name}",
                            modifier = Modifier.size(12.dp),
                            tint = AppTheme.accent,
                        )
                    }
                }
            }
        }

        // Each edit updates query, which restarts the debounced search above.
        SearchField(query, { query = it }, "Išči po imenu…")

        error?.let { ErrorNote(it) }
        when {
            // Loading takes priority, so the empty-state text cannot flash before the first result
            // arrives.
            people == null -> LoadingRow()
            visiblePeople.isEmpty() -> EmptyState("Ni take osebe.")
            else -> DividedList(visiblePeople) { person ->
                val isSelected = selected.any { it.id == person.id }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (isSelected) AppTheme.accent.copy(alpha = 0.1f)
                            else Color.Transparent,
                        )
                        .clickable {
                            // isSelected is read at composition, and matching is by id. A tap adds
                            // the person only when no entry with that id is present, otherwise it
                            // removes all matches.
                            if (isSelected) selected.removeAll { it.id == person.id }
                            else selected.add(person)
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChatAvatar(person.name, person.avatarUrl, 34.dp, person.isOnline)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(person.name, style = T.subheadline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The label is chosen by role.isTeam, one text for each of the two cases.
                        Text(
                            if (person.role.isTeam) "Ekipa" else "Stranka",
                            style = T.caption,
                            color = AppTheme.mist,
                        )
                    }
                    if (isSelected) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = AppTheme.accent,
                        )
                    }
                }
            }
        }
    }
}

/** Sheet for starting a new conversation (1:1 or group). */
@Composable
fun NewConversationSheet(onDismiss: () -> Unit, onCreated: (ChatConversation) -> Unit) {
    FullScreenSheet(title = "Nov pogovor", onDismiss = onDismiss) {
        // onDismiss is not passed into the screen, so a successful create only calls onCreated.
        // Closing the sheet is left to the caller.
        NewConversationScreen(onCreated)
    }
}

/**
 * Holds the selection and the title and starts the create request. The picker changes the
 * selection list in place, and both the labels and the create button react to the new size on the
 * next recomposition.
 */
@Composable
private fun NewConversationScreen(onCreated: (ChatConversation) -> Unit) {
    val store = LocalChat.current
    val scope = rememberCoroutineScope()
    val selected = remember { mutableStateListOf<ChatPerson>() }
    var title by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Example: one person with a blank title gives a 1:1 chat, while one person titled "Team" or
    // two people with no title gives a group. isGroup only changes labels, because create receives
    // the title either way.
    val isGroup = selected.size > 1 || title.isNotBlank()
    val canCreate = !busy && selected.isNotEmpty()

    fun create() {
        // Repeats the button's enabled rule, so a tap that arrives before the button recomposes as
        // disabled cannot start a second request.
        if (busy || selected.isEmpty()) return
        busy = true
        error = null
        scope.launch {
            try {
                // The ids go in selection order, and the title is sent as typed, blank or not.
                // onCreated runs only when create returns without throwing.
                onCreated(store.create(selected.map { it.id }, title))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.userMessage
            } finally {
                // Clears busy after success, failure or cancellation, so the button is enabled
                // again in every case.
                busy = false
            }
        }
    }

    PageScroll(spacing = 20.dp) {
        PeoplePicker(selected)

        // The title field appears only once someone is selected. Emptying the selection hides the
        // field but keeps the typed title.
        if (selected.isNotEmpty()) {
            LabeledField(
                "Ime skupine",
                hint = if (isGroup) "Skupina z naštetimi člani." else "Pustite prazno za zasebni pogovor.",
            ) {
                BrarovelTextField(title, { title = it })
            }
        }

        error?.let { ErrorNote(it) }

        PrimaryButton(
            text = if (isGroup) "Ustvari skupino" else "Začni pogovor",
            onClick = { create() },
            enabled = canCreate,
            loading = busy,
        )
    }
}
