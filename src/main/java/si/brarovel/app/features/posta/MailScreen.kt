/*
 * Shows the mail screen: a pull-to-refresh list of threads read from the shared MailState, with
 * folder chips, a floating button that opens a compose sheet, and a thread screen pushed onto
 * LocalNav. The list is reloaded through MailState.load when the folder changes, after a new
 * letter is sent, and whenever the thread screen calls its onChange callback. A new letter is
 * posted to /mail/novo. Opening a thread fetches /mail/niti/{id}, decodes it and then marks it
 * read. Failures appear through ErrorNote as e.userMessage, while coroutine cancellation is
 * rethrown rather than shown.
 */
package si.brarovel.app.features.posta

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.push.PushRouter
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.Hairline
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.LocalNav
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard

/** Seznam po predmetih, izbira mape, iskanje, poteg za osvezitev, sestavljanje. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailScreen() {
    MailState.ensureOwner()
    val mail = MailState
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // compose uses rememberSaveable, so an open compose sheet stays open after a configuration
    // change. refreshing uses plain remember and starts as false again when the screen is
    // recreated.
    var compose by rememberSaveable { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }

    // The lambda passed as onChange reloads the list, so each time the thread screen loads or
    // reports a change, the thread list here is fetched again.
    fun openThread(threadId: String) {
        nav.push("Pošta") {
            MailThreadScreen(threadId, mail.mailbox?.predal) { mail.load() }
        }
    }

    // This effect is keyed on the folder, so it loads once on first composition and again on each
    // folder change. A change of key cancels a load that is still running.
    LaunchedEffect(mail.folder) { mail.load() }

    // Odprtje niti iz potisnega obvestila.
    LaunchedEffect(PushRouter.mailTarget) {
        // The target is cleared before navigating. Clearing it changes the effect key, so the
        // effect restarts, finds null and returns at once, which keeps the same push from opening
        // the thread twice. A target with no threadId is consumed without navigating.
        val target = PushRouter.mailTarget ?: return@LaunchedEffect
        PushRouter.mailTarget = null
        target.threadId?.let { openThread(it) }
    }

    Box(Modifier.fillMaxSize().background(AppTheme.night)) {
        // The indicator follows refreshing, which this screen never sets itself. The state is
        // handed to syncMail, which runs in the screen scope.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { scope.launch { syncMail(mail, refreshing) } },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                item { SearchItem(mail, scope) }
                item { FolderChipsItem(mail) }
                item { FolderTitleItem(mail) }
                // The item is always added, but it shows nothing unless both mailbox and predal
                // are non-null.
                item {
                    mail.mailbox?.predal?.let {
                        Text(it, Modifier.padding(horizontal = 16.dp), color = AppTheme.mist, style = T.caption)
                    }
                }
                mail.error?.let { e -> item { ErrorNote(e) } }
                val threads = mail.threads
                // threads null with no error shows a loading row, and null with an error shows
                // only the error note. An empty list shows "Ni pisem", and anything else shows one
                // row per thread.
                if (threads == null) {
                    if (mail.error == null) item { LoadingRow() }
                } else if (threads.isEmpty()) {
                    item {
                        Text("Ni pisem", Modifier.fillMaxWidth().padding(32.dp), color = AppTheme.mist, style = T.body)
                    }
                } else {
                    // Keying by id keeps each row's identity stable across reloads. LazyColumn
                    // requires these keys to be unique, so duplicate thread ids in one list would
                    // fail at runtime.
                    items(threads, key = { it.id }) { th ->
                        MailRow(th, mail.mailbox?.predal) { openThread(th.id) }
                    }
                    // Prostor pod lebdečim gumbom
                    item { Spacer(Modifier.height(80.dp)) }
                }
            }
        }

        // Lebdeči gumb Napiši
        Row(
            Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 12.dp)
                .shadow(8.dp, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp))
                .background(AppTheme.accent)
                .clickable { compose = true }
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Edit, null, Modifier.size(18.dp), tint = AppTheme.ink)
            Spacer(Modifier.width(8.dp))
            Text("Napiši", color = AppTheme.ink, style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
        }
    }

    // onDone first removes the sheet and then reloads in the screen's scope, not the sheet's. The
    // sheet's scope is cancelled once the sheet leaves composition, so a reload launched there
    // could be dropped.
    if (compose) {
        ComposeMailSheet(
            onDismiss = { compose = false },
            onDone = { compose = false; scope.launch { mail.load() } },
        )
    }
}

/**
 * The count comes from the MailBox field that matches the folder and is appended only when it is
 * positive. For example, PREJETO with prejeto = 3 gives "<title> 3", while 0 or a null mailbox
 * gives the bare title.
 */
internal fun chipLabel(f: Folder, mb: MailBox?): String {
    val n = when (f) {
        Folder.PREJETO -> mb?.prejeto
        Folder.POSLANO -> mb?.poslano
        Folder.VSE -> mb?.niti
        Folder.NEPREBRANI -> mb?.neprebrane
    }
    return if (n != null && n > 0) "${f.title} $n" else f.title
}

/**
 * The field holds no state of its own: the caller owns query. The placeholder is drawn under the
 * text field in the same Box only while the query is empty. The keyboard Search action calls
 * search, and the clear icon appears only when there is text.
 */
@Composable
internal fun MailSearchField(query: String, setQuery: (String) -> Unit, search: () -> Unit, clear: () -> Unit) {
    Row(
        Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp).fillMaxWidth()
            .background(Color.White.copy(alpha = 0.08f), CircleShape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Outlined.Search, null, Modifier.size(20.dp), tint = AppTheme.mist)
        Box(Modifier.weight(1f)) {
            if (query.isEmpty()) Text("Išči v pošti", color = AppTheme.mist.copy(alpha = 0.7f), style = T.body)
            BasicTextField(query, setQuery, Modifier.fillMaxWidth(), textStyle = T.body.copy(color = Color.White),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Search,
                ),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                singleLine = true,
                cursorBrush = SolidColor(AppTheme.accent))
        }
        if (query.isNotEmpty()) {
            Icon(Icons.Filled.Cancel, "Počisti", Modifier.size(20.dp).clip(CircleShape).clickable(onClick = clear), tint = AppTheme.mist)
        }
    }
}

private fun counterpart(p: List<String>, mbox: String?): String {
    val other = p.filter { it.lowercase() != mbox?.lowercase() }
    return (other.takeIf { it.isNotEmpty() } ?: p).joinToString(", ").ifEmpty { "(brez naslovnika)" }
}

/**
 * Both the conversion and LocalDate.now() use the system default zone, so "today" is judged in the
 * same zone. Today shows only the time from SL.time, a date earlier this year shows as "5. 3.",
 * and an older one shows as "5. 3. 2023".
 */
private fun shortDate(i: Instant): String {
    val local = i.atZone(ZoneId.systemDefault())
    val today = LocalDate.now()
    if (local.toLocalDate() == today) return SL.time(i)
    val sameYear = local.year == today.year
    val p = DateTimeFormatter.ofPattern(if (sameYear) "d. M." else "d. M. yyyy", SL.locale)
    return p.format(local)
}

private fun displayName(who: String): String {
    val at = who.indexOf('@')
    if (at < 0 || who.contains(",")) return who
    val local = who.substring(0, at).replace(".", " ").replace("_", " ")
    return local.split(" ").filter { it.isNotEmpty() }.joinToString(" ") { it.take(1).uppercase() + it.drop(1) }
}

/**
 * The colour depends only on the sum of code points modulo the palette size, so the same name
 * always gets the same colour. For example, "Ab" gives 65 + 98 = 163, and 163 % 8 = 3, which
 * selects the fourth colour. An empty name gets the first colour.
 */
private fun avatarColor(name: String): Color {
    val palette = listOf(
        Color(0xFFA78BFA), Color(0xFF34D399), Color(0xFFF59E0B), Color(0xFF60A5FA),
        Color(0xFFF472B6), Color(0xFF2DD4BF), Color(0xFFFB923C), Color(0xFF818CF8),
    )
    val asInt = name.codePoints().toArray()
    return palette[asInt.sum() % palette.size]
}

@Composable
private fun MailRow(thread: MailThread, mailbox: String?, onClick: () -> Unit) {
    // The other party's display name drives the avatar letter, the avatar colour and the name
    // line. The unread flag switches all three text lines between bold and normal styling.
    val who = displayName(counterpart(thread.participants, mailbox))
    val bold = thread.unread
    val nameColor = if (bold) Color.White else Color.White.copy(alpha = 0.75f)
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(42.dp).background(avatarColor(who), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(who.take(1).uppercase(), color = Color.White, style = T.headline)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The message count is appended only for threads with more than one message, for
                // example "Ana Novak 3".
                val count = if (thread.count > 1) " ${thread.count}" else ""
                Text(who + count, Modifier.weight(1f), color = nameColor, style = T.body.copy(fontWeight = weight),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(8.dp))
                Text(shortDate(thread.lastMessageAt),
                    color = if (bold) Color.White else AppTheme.mist,
                    style = T.caption.copy(fontWeight = weight))
            }
            // Only an empty subject falls back to "(brez zadeve)". A subject made only of spaces
            // is shown as it is.
            Text(thread.subject?.takeIf { it.isNotEmpty() } ?: "(brez zadeve)",
                color = nameColor, style = T.subheadline.copy(fontWeight = weight),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(thread.snippet ?: "", color = AppTheme.mist, style = T.subheadline,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Sestavljanje novega pisma v celozaslonskem modalu. */
@Composable
private fun ComposeMailSheet(onDismiss: () -> Unit, onDone: () -> Unit) {
    // The draft fields are saveable and survive recreation. sending and error use plain remember
    // and reset to false and null.
    val to = rememberSaveable { mutableStateOf("") }
    val subject = rememberSaveable { mutableStateOf("") }
    val text = rememberSaveable { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The action-bar slot receives the same state holders that the body edits, together with the
    // sheet's own coroutine scope.
    FullScreenSheet("Novo pismo", onDismiss, {
        SendBarContent(scope, to, subject, text, onDone, sending, error)
    }) {
        Column(Modifier.fillMaxSize().background(AppTheme.night)) {
            ComposeField("Za", to.value, { to.value = it }, KeyboardType.Email)
            Hairline()
            ComposeField("Zadeva", subject.value, { subject.value = it })
            Hairline()
            BasicTextField(text.value, { text.value = it }, Modifier.fillMaxWidth().weight(1f).padding(16.dp), textStyle = T.body.copy(color = Color.White),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                cursorBrush = SolidColor(AppTheme.accent))
            // A send error is shown beneath the message body, which takes all remaining height
            // through weight(1f).
            error.value?.let { e ->
                Box(Modifier.padding(16.dp)) { ErrorNote(e) }
            }
        }
    }
}

/**
 * Runs the send in the given scope. sending is true for the whole request and is reset in finally
 * on every outcome. onDone is called only after Api.send returns without throwing. Cancellation is
 * rethrown so that it does not appear as a user error.
 */
internal fun sendMail(
    scope: CoroutineScope,
    onDone: () -> Unit,
    sending: MutableState<Boolean>,
    to: MutableState<String>,
    subject: MutableState<String>,
    text: MutableState<String>,
    error: MutableState<String?>,
) {
        scope.launch {
            sending.value = true
            val recips = to.value.split(',', ' ').filter { it.contains("@") }
            try {
                val b = body(
                    "prejemniki" to recips,
                    "zadeva" to subject.value,
                    "besedilo" to text.value,
                )
                Api.send("/mail/novo", "POST", b)
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.userMessage
            } finally {
                sending.value = false
            }
        }
}

/**
 * The label has a fixed 60.dp width, so the Za and Zadeva inputs line up. Autocorrect and
 * capitalisation are off, which fits addresses. The keyboard type is the only thing the caller can
 * change.
 */
@Composable
private fun ComposeField(label: String, value: String, set: (String) -> Unit, keyboardType: KeyboardType = KeyboardType.Text) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(60.dp), color = AppTheme.mist, style = T.body)
        BasicTextField(value, set, Modifier.weight(1f), textStyle = T.body.copy(color = Color.White),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = keyboardType,
            ),
            singleLine = true,
            cursorBrush = SolidColor(AppTheme.accent))
    }
}

/** Pogled niti — sporočila z izbirnim poljem za odgovor. */
@Composable
fun MailThreadScreen(threadId: String, mailbox: String?, onChange: suspend () -> Unit) {
    // The thread detail is kept only with remember, so a recreated screen starts at null and
    // fetches it again through the effect below.
    val thread = remember { mutableStateOf<MailThreadDetail?>(null) }
    val reply = rememberSaveable { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on threadId, this effect loads once on entry and again only if a different thread id
    // is passed.
    LaunchedEffect(threadId) { loadMailThread(threadId, onChange, thread, error) }

    PageScroll(spacing = 14.dp) {
        error.value?.let { ErrorNote(it) }
        val t = thread.value
        if (t != null) {
            Text(t.subject?.takeIf { it.isNotEmpty() } ?: "(brez zadeve)", style = T.title3)
            t.messages.forEach { msg ->
                Column(Modifier.brarovelCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Messages whose direction is "POSLANO" are treated as the user's own and
                        // tinted in accent. A missing or empty fromName falls back to the raw from
                        // address.
                        val isMe = msg.direction == "POSLANO"
                        val nm = msg.fromName?.takeIf { it.isNotEmpty() } ?: msg.from
                        Text(nm, Modifier.weight(1f), color = if (isMe) AppTheme.accent else Color.White,
                            style = T.subheadline.copy(fontWeight = FontWeight.SemiBold))
                        Text(shortDate(msg.sentAt), color = AppTheme.mist, style = T.caption2)
                    }
                    SelectionContainer { Text(msg.text ?: "") }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BrarovelTextField(reply.value, { reply.value = it }, minLines = 4)
                // The button is disabled while a reply is in flight and while the reply is blank,
                // so whitespace-only text cannot be sent.
                val enabled = !sending.value && reply.value.isNotBlank()
                PrimaryButton(if (sending.value) "Pošiljam…" else "Odgovori", {
                    // The launch uses the screen scope and hands the reply state, the callbacks
                    // and a reference to loadMailThread to sendMailReply.
                    scope.launch { sendMailReply(threadId, reply, sending, onChange, thread, error, ::loadMailThread) }
                }, enabled = enabled)
            }
        } else if (error.value == null) LoadingRow()
    }
}

/**
 * The steps run in order: fetch, decode, clear the error, mark read, then call onChange. A blank
 * response is decoded as "{}", which succeeds only if every MailThreadDetail field has a default.
 * Otherwise it throws and is shown as an error.
 */
private suspend fun loadMailThread(
    threadId: String,
    onChange: suspend () -> Unit,
    thread: MutableState<MailThreadDetail?>,
    error: MutableState<String?>,
) {
        try {
            val raw = Api.request("/mail/niti/$threadId", "GET", null).decodeToString()
            thread.value = Api.json.decodeFromString(MailThreadDetail.serializer(), raw.ifBlank { "{}" })
            error.value = null
            // Oznaka prebrano je neobvezna; napaka tu ne prekine nalaganja.
            runCatching { Api.send("/mail/niti/$threadId/prebrano", "POST") }
            // onChange runs after the thread is stored. If it throws, the catch sets an error
            // message while the thread loaded above stays visible.
            onChange()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.userMessage
        }
}
