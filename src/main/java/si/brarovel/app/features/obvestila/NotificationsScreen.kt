/*
 * Shows the notification feed: it fetches the list from the API, decodes it and renders it with
 * pull-to-refresh, a mark-all-read button and tappable rows. The first composition, a pull,
 * mark-all and a tap on an unread row all end in the local load, which replaces the list and error
 * state and then asks the shared notifications store to refresh. A row tap first records a
 * navigation target on PushRouter chosen by the row's data screen, and only then marks the row
 * read if it was unread.
 */
package si.brarovel.app.features.obvestila

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.NotificationsStore
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.AppNotification
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.GhostButton
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.features.navigation.LocalNotifications

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen() {
    val store = LocalNotifications.current
    val scope = rememberCoroutineScope()
    // Null means the first load has not finished yet. An empty list means the server returned no
    // rows or the load failed.
    var items by remember { mutableStateOf<List<AppNotification>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }

    // The store refresh runs after both success and failure. It is skipped only when cancellation
    // is rethrown.
    suspend fun load() {
        try {
            val bytes = Api.request("/notifications", "GET", null)
            val raw = bytes.decodeToString()
            // A blank body is decoded as an empty JSON array, so an empty response gives an empty
            // list instead of a decoding error.
            items = if (raw.isBlank()) Api.json.decodeFromString(ListSerializer(AppNotification.serializer()), "[]")
            else Api.json.decodeFromString(ListSerializer(AppNotification.serializer()), raw)
            error = null
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation intact, for example when leaving the screen
            // cancels the LaunchedEffect. Without it, a cancelled fetch would show an error
            // message.
            if (e is CancellationException) throw e
            error = e.userMessage
            // On failure the list becomes empty, so the loading row goes away and both the error
            // note and the empty state appear.
            items = emptyList()
        }
        store.refresh()
    }
    // The Unit key makes the initial load run once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }

    // A local copy lets the when branches below smart-cast the list.
    val list = items
    // This is false while loading, because null compared with true gives false. It is true only
    // when at least one row has no readAt.
    val unread = list?.any { it.readAt == null } == true

    // The refreshing flag wraps the whole load, so the indicator stays visible until the fetch and
    // store refresh finish.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = {
        scope.launch { refreshing = true; load(); refreshing = false }
    }) {
        PageScroll(spacing = 16.dp) {
            if (unread) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    GhostButton("Označi vse kot prebrano", onClick = {
                        scope.launch {
                            // A failed request is ignored, and the reload still shows whatever
                            // state the server now reports.
                            runCatching { Api.send("/notifications/read-all") }
                            load()
                        }
                    }, compact = true)
                }
            }
            error?.let { ErrorNote(it) }
            when {
                // Nothing is drawn while the list is null and an error is present.
                list == null -> if (error == null) LoadingRow()
                list.isEmpty() -> EmptyState("Ni obvestil.")
                else -> DividedList(list) { n ->
                    val isUnread = n.readAt == null
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                scope.launch {
                                    // Inquiry push → route to that inquiry.
                                    if (n.data?.screen == "inquiry" && n.data.id != null) {
                                        PushRouter.inquiryID = n.data.id
                                    }
                                    // Mail push → open the mailbox/thread. Registered even if already
                                    // read.
                                    if (n.data?.screen == "posta") {
                                        // Unlike the other screens, mail routing is set even when
                                        // the id is null.
                                        PushRouter.mailTarget = PushRouter.MailTarget(threadId = n.data.id)
                                    }
                                    // Direct-message push → open the thread. Registered ahead of the
                                    // already-read guard, same as mail.
                                    if (n.data?.screen == "chat" && n.data.id != null) {
                                        PushRouter.chatTarget = PushRouter.ChatTarget(conversationId = n.data.id)
                                    }
                                    // Booking push → open the appointment.
                                    if (n.data?.screen == "booking" && n.data.id != null) {
                                        PushRouter.bookingTarget =
                                            PushRouter.BookingTarget(bookingId = n.data.id)
                                    }
                                    // The marketing id is passed through MarketingTarget's
                                    // bookingId parameter.
                                    if (n.data?.screen == "marketing" && n.data.id != null) {
                                        PushRouter.marketingTarget =
                                            PushRouter.MarketingTarget(bookingId = n.data.id)
                                    }
                                    // Rows that are already read stop here after routing, so they
                                    // send no request and trigger no reload.
                                    if (n.readAt != null) return@launch
                                    // NonCancellable lets the read request finish even if the
                                    // scope is cancelled during the call, for example when the
                                    // routing above navigates away.
                                    withContext(NonCancellable) {
                                        runCatching { Api.send("/notifications/${n.id}/read") }
                                    }
                                    load()
                                }
                            }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The dot always takes 8dp and is transparent for read rows, so titles
                        // stay aligned across read and unread rows.
                        Box(Modifier.padding(top = 6.dp).size(8.dp).background(if (isUnread) AppTheme.accent else Color.Transparent, CircleShape))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Unread rows use a heavier title weight, matching the accent dot.
                            Text(n.title, style = T.subheadline.copy(fontWeight = if (isUnread) FontWeight.SemiBold else FontWeight.Medium))
                            Text(n.body, style = T.caption, color = AppTheme.mist)
                            // The timestamp is dimmed further than the body by using the mist
                            // color at 70% alpha.
                            Text(SL.relative(n.createdAt), style = T.caption2, color = AppTheme.mist.copy(alpha = 0.7f))
                        }
                    }
                }
            }
        }
    }
}
