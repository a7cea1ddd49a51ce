/*
 * Shows every vendor returned by /vendors/all, with pull-to-refresh and a full-screen form for
 * adding a new one. VendorsScreen holds the list and error state and loads them through one local
 * load function. That function runs once on entry, again on each pull, and again after the add
 * sheet reports success. NewVendorSheet keeps the form fields in saveable state and posts them to
 * /vendors, closing only when the request does not throw. VendorRow draws one vendor, with badges
 * and contact links, and skips fields that are empty.
 */
package si.brarovel.app.features.ponudniki

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.body
import si.brarovel.app.core.api.userMessage
import si.brarovel.app.core.models.Vendor
import si.brarovel.app.core.models.VendorCategory
import si.brarovel.app.core.models.VendorStatus
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.Badge
import si.brarovel.app.core.ui.BadgeTone
import si.brarovel.app.core.ui.BrarovelTextField
import si.brarovel.app.core.ui.EmailLink
import si.brarovel.app.core.ui.FullScreenSheet
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PhoneLink
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.WebLink

/** Ponudniki in lokacije iz /vendors/all, tudi skriti in nepotrjeni. */
@Composable
fun VendorsScreen() {
    // These three state holders are passed as objects, not values, to VendorsScreenColumnContent,
    // so it reads their current values and can write to them.
    val vendors = remember { mutableStateOf<List<Vendor>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saveable, so the add sheet stays open when the activity is recreated.
    val adding = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Each successful call replaces the whole list and clears the error, whether it comes from the
    // first effect, a pull or a reload after saving.
    suspend fun load() {
        try {
            // A blank body is turned into "[]", so an empty response decodes to an empty list
            // instead of failing to parse.
            vendors.value = Api.request("/vendors/all", "GET", null).decodeToString().ifBlank { "[]" }.let {
                Api.json.decodeFromString(ListSerializer(Vendor.serializer()), it)
            }
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.userMessage
            // Null means not loaded yet. After a first failure the list becomes empty, so it leaves
            // that state and the error holds the message; a loaded list stays.
            if (vendors.value == null) vendors.value = emptyList()
        }
    }

    // The Unit key runs the first load once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // The refresh lambda suspends until load finishes, so the pull indicator stays visible for the
    // whole request.
    Refreshable({ load() }) {
        PageScroll(spacing = 20.dp) {
            VendorsScreenColumnContent(adding, error, vendors)
        }
    }

    // onDone launches the reload in this screen's scope, because setting adding to false removes
    // the sheet and cancels the sheet's own scope.
    if (adding.value) {
        NewVendorSheet(onDismiss = { adding.value = false }, onDone = {
            adding.value = false
            scope.launch { load() }
        })
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun VendorRow(v: Vendor) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The text is the icon's content description and only appears for recommended vendors.
            if (v.isRecommended) Icon(Icons.Filled.Star, "Priporočamo", Modifier.size(14.dp), tint = AppTheme.accent)
            // weight(1f) gives the name the leftover width and ellipsizes it, so the badges after
            // it stay visible.
            Text(v.name, style = T.subheadline.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // A null status or POTRJEN shows no badge; any other status shows its own label and
            // tone.
            v.status?.takeIf { it != VendorStatus.POTRJEN }?.let { Badge(it.label, it.tone) }
            // The nullable flags are compared with false and true explicitly, so a null value
            // shows no badge.
            if (v.isActive == false) Badge("Skrit", BadgeTone.Gray)
            if (v.notServed == true) Badge("Ne delujemo", BadgeTone.Red)
        }
        // takeIf treats an empty string like null, so no blank caption lines are drawn.
        v.city?.takeIf { it.isNotEmpty() }?.let { Text(it, style = T.caption, color = AppTheme.mist) }
        v.description?.takeIf { it.isNotEmpty() }?.let { Text(it, style = T.caption, color = AppTheme.mist, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        val phone = v.phone?.takeIf { it.isNotEmpty() }
        val email = v.email?.takeIf { it.isNotEmpty() }
        val website = v.website?.takeIf { it.isNotEmpty() }
        // Vrstica s kontakti se prikaže le, če je vsaj en kontakt.
        if (phone != null || email != null || website != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                phone?.let { PhoneLink(it) }
                email?.let { EmailLink(it) }
                website?.let { WebLink(it) }
            }
        }
        v.note?.takeIf { it.isNotEmpty() }?.let { Text("Opomba: $it", style = T.caption2, color = AppTheme.mist.copy(alpha = 0.8f)) }
    }
}

@Composable
private fun NewVendorSheet(onDismiss: () -> Unit, onDone: () -> Unit) {
    // saveable: ob ponovnem zagonu procesa (premik v ozadje) ne izgubimo vnosa.
    val name = rememberSaveable { mutableStateOf("") }
    // New entries start in the LOKACIJA category, the only one for which notServed is sent as
    // true.
    val cat = rememberSaveable { mutableStateOf(VendorCategory.LOKACIJA) }
    val instagram = rememberSaveable { mutableStateOf("") }
    val website = rememberSaveable { mutableStateOf("") }
    val city = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val description = rememberSaveable { mutableStateOf("") }
    val note = rememberSaveable { mutableStateOf("") }
    val recommended = rememberSaveable { mutableStateOf(false) }
    val notServed = rememberSaveable { mutableStateOf(false) }
    val active = rememberSaveable { mutableStateOf(true) }
    // Unlike the fields, saving and error use plain remember, so they reset if the sheet is
    // recreated.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Example: tick notServed under LOKACIJA, then switch the category, and false is sent. The
    // finally block resets saving on success and failure alike.
    fun save() {
        scope.launch {
            saving.value = true
            try {
                // Empty text fields are sent as empty strings, not left out, and the category is
                // sent as its raw value.
                Api.send("/vendors", "POST", body(
                    "name" to name.value, "category" to cat.value.raw,
                    "instagram" to instagram.value, "website" to website.value, "city" to city.value,
                    "email" to email.value, "phone" to phone.value,
                    "description" to description.value, "note" to note.value,
                    "isRecommended" to recommended.value,
                    // notServed velja samo za lokacije.
                    "notServed" to (cat.value == VendorCategory.LOKACIJA && notServed.value),
                    "isActive" to active.value,
                ))
                // Reached only when send returns normally. A failure keeps the sheet open, with
                // the message in error for the form to show.
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { error.value = e.userMessage } finally { saving.value = false }
        }
    }

    FullScreenSheet(title = "Nov ponudnik", onDismiss = onDismiss) {
        PageScroll(spacing = 14.dp) {
            // The arguments are positional: twelve field values, saving and error, then one setter
            // per field in the same order, then save. A reordered parameter list would pair the
            // wrong values with the wrong setters.
            NewVendorSheetContent(
                name.value, cat.value, instagram.value, website.value, city.value, email.value, phone.value,
                description.value, note.value, recommended.value, notServed.value, active.value, saving.value, error.value,
                { name.value = it }, { cat.value = it }, { instagram.value = it }, { website.value = it },
                { city.value = it }, { email.value = it }, { phone.value = it }, { description.value = it },
                { note.value = it }, { recommended.value = it }, { notServed.value = it }, { active.value = it }, ::save,
            )
        }
    }
}

/**
 * Like BrarovelTextField, but with automatic capitalization turned off, for inputs where changing
 * letter case would be unwanted.
 */
@Composable
internal fun Plain(value: String, onValueChange: (String) -> Unit, placeholder: String = "", keyboardType: KeyboardType = KeyboardType.Text) =
    BrarovelTextField(value, onValueChange, placeholder = placeholder, keyboardType = keyboardType, capitalization = KeyboardCapitalization.None)

/** Pull-to-refresh okvir: poteg navzdol ponovno naloži vsebino. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Refreshable(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    // Refreshable keeps its own refreshing flag and does not depend on the loading state of the
    // screen it wraps.
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            scope.launch {
                // The flag is set inside the coroutine before onRefresh is awaited, so the
                // indicator follows the actual work.
                refreshing.value = true
                // The finally block clears the indicator even when onRefresh throws or its
                // coroutine is cancelled.
                try { onRefresh() } finally { refreshing.value = false }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) { content() }
}
