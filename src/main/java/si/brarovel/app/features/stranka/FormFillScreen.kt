/*
 * Loads a client's form by its token, lets the client fill it in, and saves every change as a
 * draft. load fetches the form, turns yes/no answers into "Da"/"Ne" text and fills blank ones,
 * then fetches the dropdown choices that the fields need. Each edit updates the answers map and
 * bumps saveTick, which restarts a one-second debounce that ends in save. After an attachment link
 * is opened outside the app, the next resume reloads the form. The inline mode shows only errors
 * and fields, while the full page adds a title, booking info, notes and a save hint.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import si.brarovel.app.core.Brand
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.AnswerValue
import si.brarovel.app.core.models.AnswerValueSerializer
import si.brarovel.app.core.models.FormField
import si.brarovel.app.core.models.FormResponse
import si.brarovel.app.core.models.FormResponseStatus
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.OkNote
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.SL
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.TopBarTitle
import si.brarovel.app.core.ui.openInApp
import java.util.concurrent.CancellationException

/// Vnos/dopolnitev obrazca za stranko.
@Composable
fun FormFillScreen(token: String, inline: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // response, answers and saveTick are keyed by token, so a new token starts them from scratch;
    // error, note, busy and the choice lists are not keyed and carry over.
    var response by remember(token) { mutableStateOf<FormResponse?>(null) }
    var answers by remember(token) { mutableStateOf<Map<String, AnswerValue>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Counts edits and has no other meaning; the debounce effect below restarts on every change of
    // this value.
    var saveTick by remember(token) { mutableIntStateOf(0) }
    // Izbire dropdownov (lokacije; ozadja fotokioska) — naložijo se ob obrazcu.
    var venues by remember { mutableStateOf<List<String>>(emptyList()) }
    // Choice lists are fetched only while empty, so they act as a cache across reloads.
    var backgrounds by remember { mutableStateOf<List<FormBoothBackground>>(emptyList()) }
    // Priponka je bila odprta zunaj aplikacije; ob vrnitvi se obrazec znova naloži.
    var tabOpened by remember { mutableStateOf(false) }

    // Once the status is ODDANO, every field is shown read-only and the autosave hint is hidden.
    val submitted = response?.status == FormResponseStatus.ODDANO

    // Naloži izbire, ki obrazec dejansko uporablja: lokacije (seznam ponudnikov
    // kategorije LOKACIJA), ozadja fotokioska.
    suspend fun loadChoices(fields: List<FormField>) {
        // Venues are fetched only if some field has type "venue"; any request or decode failure
        // gives an empty list, so a later load tries again.
        if (fields.any { it.type == "venue" } && venues.isEmpty()) {
            venues = runCatching {
                val data = Api.request("/vendors", "GET", null)
                // A blank body becomes "{}", which fails to decode as a list and so also ends up
                // as an empty list.
                Api.json.decodeFromString<List<FormVendorRow>>(
                    data.decodeToString().ifBlank { "{}" },
                )
            }.getOrNull().orEmpty()
                .filter { it.category == "LOKACIJA" }
                .map { it.name }
        }
        if (fields.any { it.type == "photobooth" } && backgrounds.isEmpty()) {
            backgrounds = runCatching {
                val data = Api.request("/photobooth/backgrounds", "GET", null)
                Api.json.decodeFromString<List<FormBoothBackground>>(
                    data.decodeToString().ifBlank { "{}" },
                )
            }.getOrNull().orEmpty()
        }
    }

    // On failure only error is set; the previous response and answers stay on screen.
    suspend fun load() {
        try {
            val data = Api.request("/forms/fill/$token", "GET", null)
            val decoded = Api.json.decodeFromString<FormResponse>(
                data.decodeToString().ifBlank { "{}" },
            )
            response = decoded
            // Starts from the server's answers and builds a normalized copy that replaces the
            // local map.
            var byId = decoded.answers
            // da/ne: logične vrednosti se zapišejo kot besedilo "Da"/"Ne";
            // prazno polje dobi privzeto vrednost (defaultValue ali "Da").
            decoded.form.fields.filter { it.type == "yesno" }.forEach { field ->
                val v = byId[field.id] ?: AnswerValue.Empty
                // Flag(true) becomes Text("Da") and Flag(false) becomes Text("Ne"); an empty value
                // takes defaultValue, or "Da" if there is none; any other text stays as it is.
                if (v == AnswerValue.Flag(true)) byId = byId + (field.id to AnswerValue.Text("Da"))
                else if (v == AnswerValue.Flag(false)) byId += (field.id to AnswerValue.Text("Ne"))
                else if (v.isEmpty) byId = byId + (field.id to AnswerValue.Text(field.defaultValue ?: "Da"))
            }
            // Replaces the whole map, so edits not yet saved are lost when a reload finishes.
            answers = byId
            error = null
            // Runs after error is cleared; its own failures are swallowed and never set error.
            loadChoices(decoded.form.fields)
        } catch (cause: CancellationException) {
            // Rethrown so that cancellation from a token change or leaving the screen is not shown
            // as an error.
            throw cause
        } catch (cause: Exception) {
            error = cause.userMessage
        }
    }

    // Does nothing until a first load has succeeded.
    suspend fun save() {
        if (response == null) return
        error = null
        busy = true
        try {
            // Pošlji samo izpolnjena polja (ali izrecno neizbrano da/ne);
            // prazna izpustimo.
            val payload = answers
                .filter { (_, v) -> !v.isEmpty || v == AnswerValue.Flag(false) }
                .mapValues { AnswerValueSerializer.toJson(it.value) }
            val update = body(
                "answers" to JsonObject(payload),
                "status" to "OSNUTEK",
            )
            // Only response is replaced from the reply, so answers typed while the request runs
            // are kept.
            val data = Api.request("/forms/fill/$token", "PATCH", update)
            response = Api.json.decodeFromString<FormResponse>(
                data.decodeToString().ifBlank { "{}" },
            )
            // Inline mode never shows the saved note.
            note = if (inline) null else "Shranjeno. Podatke lahko dopolnjujete kadar koli — ekipa jih vidi sproti."
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.userMessage
        } finally {
            // Runs on success, failure and cancellation alike, so the hint never stays on
            // "Shranjujem…".
            busy = false
        }
    }

    // A token change cancels a running load and starts a new one.
    LaunchedEffect(token) { load() }

    // Debounced autosave (1 s po zadnji spremembi).
    LaunchedEffect(saveTick) {
        // Skips the initial composition, where no edit has happened yet.
        if (saveTick == 0) return@LaunchedEffect
        // Each edit relaunches this effect and cancels the pending delay; edits at 0, 400 and 900
        // ms lead to one save at about 1900 ms.
        delay(1000)
        save()
    }

    // Ob vrnitvi (RESUME) po odprtju priponke znova naloži obrazec.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is created only once per lifecycle, so it reads the current flag through this
    // holder and not a stale copy.
    val openedRef = rememberUpdatedState(tabOpened)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && openedRef.value) {
                // The flag is cleared before reloading, so later resumes without a new link do not
                // reload.
                tabOpened = false
                scope.launch { load() }
            }
        }
        lifecycle.addObserver(observer)
        // Its result is what DisposableEffect runs when the lifecycle changes or the screen leaves
        // composition.
        FormFillDisposable(lifecycle, observer)
    }

    // Adds or replaces one answer and schedules the debounced save.
    val onChange: (String, AnswerValue) -> Unit = { id, value ->
        answers = answers + (id to value)
        saveTick++
    }

    // The flag is set before the link opens, so the following ON_RESUME triggers a reload.
    val onAttach: () -> Unit = {
        tabOpened = true
        openInApp(context, Brand.webURL + "/vprasalnik/" + token)
    }

    val onOpenLink: (String) -> Unit = { openInApp(context, it) }

    // Shares the screen's current state with both layouts.
    @Composable
    fun Groups(fields: List<FormField>) {
        FormFieldGroups(
            fields = fields,
            answers = answers, submitted = submitted,
            venues = venues, backgrounds = backgrounds,
            onChange = onChange, onAttach = onAttach, onOpenLink = onOpenLink,
        )
    }

    if (inline) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            error?.let { ErrorNote(it) }
            // The loading row shows only while nothing has loaded and no error is set.
            response?.let { r ->
                Groups(r.form.fields)
            } ?: run { if (error == null) LoadingRow() }
        }
    } else {
        TopBarTitle("Podatki dogodka")
        PageScroll(spacing = 18.dp) {
            error?.let { ErrorNote(it) }
            note?.let { OkNote(it) }

            response?.let { r ->
                r.booking?.let { b ->
                    Text(
                        "${b.eventType.label} · ${SL.longDate(b.eventDate)}",
                        color = AppTheme.accent, style = T.subheadline,
                    )
                }
                // Copied to a local value so the null check covers the use below.
                val description = r.form.description
                if (!description.isNullOrEmpty()) {
                    Text(description, color = AppTheme.mist, style = T.subheadline)
                }
                if (submitted) {
                    OkNote("Podatki so zaklenjeni. Za spremembe se obrnite na ekipo.")
                }
                Groups(r.form.fields)
                if (!submitted) {
                    Text(
                        if (busy) "Shranjujem…" else "Spremembe se shranijo same.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = AppTheme.mist, style = T.subheadline,
                    )
                }
            } ?: run { if (error == null) LoadingRow() }
        }
    }
}

/**
 * Filters hidden fields, groups the rest and renders each group either as a tinted card or as bare
 * fields.
 */
@Composable
private fun FormFieldGroups(
    fields: List<FormField>,
    answers: Map<String, AnswerValue>,
    submitted: Boolean,
    venues: List<String>,
    backgrounds: List<FormBoothBackground>,
    onChange: (String, AnswerValue) -> Unit,
    onAttach: () -> Unit,
    onOpenLink: (String) -> Unit,
) {
    @Composable
    fun Field(field: FormField) {
        // A field with no answer gets Empty; all fields become read-only once submitted.
        FormFieldView(
            field = field,
            value = answers[field.id] ?: AnswerValue.Empty,
            onChange = { onChange(field.id, it) },
            isReadonly = submitted,
            venues = venues, backgrounds = backgrounds,
            onAttach = onAttach, onOpenLink = onOpenLink,
        )
    }

    // Polja se razvrstijo v skupinske kartice; polja brez naslova skupine
    // ostanejo samostojna. Skrita polja se ne prikažejo (sekcije ostanejo).
    val visible = fields.filter { it.type == "section" || it.isVisible(answers) }
    // Visibility is checked again on every recomposition from the current answers, so an edit can
    // hide or show other fields; answers of hidden fields stay in the map and are still saved.
    FormFieldGroup.make(visible).forEach { group ->
        val header = group.title
        if (header != null) {
            // One group color gives a 10% alpha background and a 30% alpha border.
            val tint = FormFieldGroup.tint(group.color)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(tint.copy(alpha = 0.10f), AppTheme.cardShape)
                    .border(1.dp, tint.copy(alpha = 0.30f), AppTheme.cardShape)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Text(header, style = T.title3)
                group.fields.forEach { field ->
                    Field(field)
                }
            }
        } else {
            // Groups without a title render their fields directly, without a card.
            group.fields.forEach { field ->
                Field(field)
            }
        }
    }
}
