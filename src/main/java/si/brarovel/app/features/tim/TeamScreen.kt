/*
 * Shows the team member list with avatar, role badges, contact links and last login, and lets
 * admins switch a member's active flag from a long-press menu. TeamScreen owns the list and error
 * state, and its local load() fills them from "/users". load() runs once on first composition,
 * again on each pull-to-refresh through Refreshable, and after every successful PATCH made by
 * setActive. MemberRow keeps only its own menu-open flag and reports a toggle request back through
 * onToggle, so data changes always go through TeamScreen.
 */
package si.brarovel.app.features.tim

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.models.TeamUser
import si.brarovel.app.core.models.UserRole
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.SectionTitle
import si.brarovel.app.core.ui.T

/**
 * Team members list with a per-row activation toggle.
 */
@Composable
fun TeamScreen() {
    // Null means the first load has not finished and shows LoadingRow; an empty list means the
    // load finished with no members or failed before any list arrived.
    val members = remember { mutableStateOf<List<TeamUser>?>(null) }
    // Set by a failed load or toggle and cleared only by a later successful load, so the note
    // stays visible across failed retries.
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Local suspend function that captures members and error; it is called from LaunchedEffect,
    // from the pull-to-refresh lambda and from setActive.
    suspend fun load() {
        try {
            val bytes = Api.request("/users", "GET", null)
            val s = bytes.decodeToString()
            // A blank body is decoded as an empty JSON array, because decoding an empty string
            // would throw and be shown as an error instead of the empty state.
            members.value = if (s.isBlank()) Api.json.decodeFromString<List<TeamUser>>("[]") else Api.json.decodeFromString<List<TeamUser>>(s)
            error.value = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine instead of
            // putting a message in error.
            throw e
        } catch (e: Exception) {
            // On a first failure the list becomes empty rather than null, so the loading block is
            // replaced by the empty state shown beneath the error; a loaded list stays.
            error.value = e.userMessage
            if (members.value == null) members.value = emptyList()
        }
    }

    // isActive is the new value to send; the caller passes the negation of what the row shows, so
    // an active member gets false.
    fun setActive(member: TeamUser, isActive: Boolean) {
        scope.launch {
            try {
                Api.send("/users/${member.id}/active", "PATCH", body("isActive" to isActive))
                // The list is reloaded from the server rather than edited in place, so the row
                // only changes once the server has the new value; a failure of this reload is
                // handled inside load.
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed PATCH leaves the list untouched, so the row keeps its old state and
                // badge.
                error.value = e.userMessage
            }
        }
    }

    // The Unit key runs the first load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Refreshable(load = { load() }) {
        PageScroll(spacing = 16.dp) {
            SectionTitle("Ekipa")
            error.value?.let { ErrorNote(it) }

            val list = members.value
            when {
                list == null -> LoadingRow()
                list.isEmpty() -> EmptyState("Ni članov.")
                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each onToggle captures the member object from this composition, so its
                    // negation uses the flag that row currently displays.
                    list.forEach { m ->
                        MemberRow(
                            member = m,
                            canEdit = Session.isAdmin,
                            onToggle = { setActive(m, !m.isActive) },
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
private fun MemberRow(member: TeamUser, canEdit: Boolean, onToggle: () -> Unit) {
    val menuOpen = remember { mutableStateOf(false) }
    // Takes the first letter of up to two words, skipping empty pieces left by repeated spaces, so
    // "ana  marija novak" gives "AM" and an empty name gives an empty string.
    val initials = member.name.split(" ").filter { it.isNotEmpty() }.take(2)
        .map { it.first() }.joinToString("").uppercase(Locale.ROOT)

    // Long-press opens the menu.
    val longPress = if (canEdit) {
        // combinedClickable requires an onClick, which is empty here, so only a long press acts;
        // non-admins get a plain Modifier with no click handling and no way to open the menu.
        Modifier.combinedClickable(
            onClick = {},
            onLongClick = { menuOpen.value = true },
        )
    } else {
        Modifier
    }

    // The outer Box gives the DropdownMenu the row as its anchor.
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(longPress)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Avatar: initials, covered by the image when one is set
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .alpha(if (member.isActive) 1f else 0.5f)
                    .clip(CircleShape)
                    .background(AppTheme.accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // The initials are drawn first and the image on top of them, so they show when
                // there is no URL and while the image has not been drawn.
                Text(initials, style = T.caption.copy(fontWeight = FontWeight.SemiBold), color = AppTheme.accent)
                if (!member.avatarUrl.isNullOrEmpty()) {
                    AsyncImage(
                        model = member.avatarUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                    )
                }
            }

            // Weight 1 gives the text column all width left after the 40 dp avatar and the
            // spacing.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The name takes the space left beside the badges and is cut to one line with
                    // an ellipsis, so the badges stay visible for long names.
                    Text(
                        member.name,
                        style = T.subheadline.copy(fontWeight = FontWeight.Medium),
                        color = if (member.isActive) Color.White else AppTheme.mist,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Badge(
                        member.role.label,
                        if (member.role == UserRole.ADMIN) BadgeTone.Accent else BadgeTone.Gray,
                    )
                    if (!member.isActive) Badge("Neaktiven", BadgeTone.Red)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    EmailLink(member.email)
                    // An empty phone string is hidden the same way as a null one.
                    member.phone?.takeIf { it.isNotEmpty() }?.let { PhoneLink(it) }
                }
                // No last-login line is shown for members who have never logged in.
                member.lastLoginAt?.let { last ->
                    Text(
                        "Zadnja prijava ${SL.relative(last)}",
                        style = T.caption2,
                        color = AppTheme.mist.copy(alpha = 0.7f),
                    )
                }
            }
        }

        // The menu can only open through the long press, so it only ever appears for admins.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
            containerColor = AppTheme.nightSoft,
        ) {
            // Label and icon name the action to take, not the current state; the menu closes
            // before onToggle runs.
            DropdownMenuItem(
                text = { Text(if (member.isActive) "Deaktiviraj" else "Aktiviraj") },
                leadingIcon = {
                    if (member.isActive) {
                        Icon(Icons.Outlined.Schedule, contentDescription = null)
                    } else {
                        Icon(Icons.Outlined.CheckCircle, contentDescription = null)
                    }
                },
                onClick = {
                    menuOpen.value = false
                    onToggle()
                },
            )
        }
    }
}

/** Pull-to-refresh wrapper that runs [load] while showing the refresh indicator. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Refreshable(load: suspend () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            scope.launch {
                // The indicator is switched on inside the coroutine, and finally turns it off even
                // when load throws or the scope is cancelled.
                refreshing.value = true
                try {
                    load()
                } finally {
                    refreshing.value = false
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The content is drawn inside the pull-to-refresh box, which fills the screen.
        content()
    }
}
