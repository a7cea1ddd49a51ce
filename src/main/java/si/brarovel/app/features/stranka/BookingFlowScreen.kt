package si.brarovel.app.features.stranka

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.serialization.builtins.ListSerializer
import si.brarovel.app.core.api.Api
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.models.EventType
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.models.PublicSettings
import si.brarovel.app.core.ui.BarIcon
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PdfSheet
import si.brarovel.app.core.ui.ScreenBackHandler
import si.brarovel.app.core.ui.TopBarLeading
import si.brarovel.app.core.ui.downloadFirstPdf

// Entry composable of the booking flow screen. It holds the remembered state of the
// flow (steps, package choice, contact fields, PDF offer), loads packages and public
// settings, prefills the user's contact data, wires the lifecycle and back handling,
// and lays out the page.
@Composable
fun BookingFlowScreen(onShowOrders: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = rememberSaveable { mutableStateOf(BookingStep.DATUM) }
    val stepError = rememberSaveable { mutableStateOf<String?>(null) }
    val packages = remember { mutableStateOf<List<PackageItem>?>(null) }
    val chosenId = rememberSaveable { mutableStateOf<String?>(null) }
    val name = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val brideFull = rememberSaveable { mutableStateOf("") }
    val groomFull = rememberSaveable { mutableStateOf("") }
    val contactPhone = rememberSaveable { mutableStateOf("") }
    val venue = rememberSaveable { mutableStateOf("") }
    val time = rememberSaveable { mutableStateOf("") }
    val date = rememberSaveable { mutableStateOf("") }
    val expectedAudience = rememberSaveable { mutableStateOf("") }
    val guestCount = rememberSaveable { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val errors = remember { mutableStateOf<List<String>>(emptyList()) }
    val selectedOfferId = rememberSaveable { mutableStateOf<String?>(null) }
    val flowJob = rememberSaveable { mutableStateOf<Job?>(null) }
    val pendingJob = remember { mutableStateOf<Job?>(null) }
    val pdf = remember { mutableStateOf<OfferPdf?>(null) }
    val submitted = rememberSaveable { mutableStateOf(false) }
    // The public settings, set only while bookings are closed.
    val closedSettings = remember { mutableStateOf<PublicSettings?>(null) }
    val lifecycleObserved = rememberSaveable { mutableStateOf(false) }

    // Load the active packages once. A failure just leaves the list empty. The current choice is kept
    // if it is still offered, otherwise the first package is chosen.
    LaunchedEffect(Unit) {
        val list = runCatching {
            val body = Api.request("/packages", "GET", null).decodeToString()
            // An empty body is replaced with "{}", which does not decode as a list, so runCatching
            // turns it into an empty list instead of passing a blank string to the decoder.
            Api.json.decodeFromString(ListSerializer(PackageItem.serializer()), body.ifBlank { "{}" })
        }.getOrNull().orEmpty().filter { it.isActive }
        packages.value = list
        // A choice restored from saved state survives only while that package is still active. An
        // empty list resets the choice to null.
        if (list.none { it.id == chosenId.value }) chosenId.value = list.firstOrNull()?.id
    }

    // Load the public booking gate once. A failure leaves it null, so the flow renders open.
    LaunchedEffect(Unit) {
        val settings = runCatching {
            val body = Api.request("/settings/public", "GET", null).decodeToString()
            Api.json.decodeFromString(PublicSettings.serializer(), body.ifBlank { "{}" })
        }.getOrNull()
        // closedSettings stays null unless the settings loaded and bookingsOpen is false, so a
        // failed load never closes the flow.
        closedSettings.value = settings?.takeIf { !it.bookingsOpen }
    }

    // Prefill contact details from the signed-in user, only if the user hasn't typed anything yet.
    val userId = Session.user?.id
    // Keyed on the user id, so this reruns when a different user signs in. Typed values are kept
    // because it fills fields only while name and email are both empty.
    LaunchedEffect(userId) {
        val u = Session.user ?: return@LaunchedEffect
        if (name.value.isEmpty() && email.value.isEmpty()) {
            name.value = u.name
            email.value = u.email
            phone.value = u.phone.orEmpty()
        }
    }

    // The lifecycle observer always starts the flow through the latest launcher.
    val surfaceOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the observer, registered once per lifecycle owner, always call
    // launchFlow with the current scope and state without being registered again.
    val startFlow = rememberUpdatedState<() -> Job> { launchFlow(scope, flowJob, pendingJob, step) }
    DisposableEffect(surfaceOwner) {
        observeLifecycle(surfaceOwner, lifecycleObserved, startFlow, this)
    }

    // The system back handler and the top-bar arrow share this condition so they always agree.
    // Back is offered only on PONUDBE and KONTAKT, never while bookings are closed.
    val canGoBack = closedSettings.value == null &&
        (step.value == BookingStep.PONUDBE || step.value == BookingStep.KONTAKT)
    ScreenBackHandler(canGoBack) { back(step) }
    if (canGoBack) {
        TopBarLeading {
            BarIcon(Icons.AutoMirrored.Outlined.ArrowBack, "Nazaj") { back(step) }
        }
    }

    // Null while packages are loading or when nothing is chosen, so both event-type flags are then
    // false.
    val chosenPkg = packages.value?.find { it.id == chosenId.value }
    val isPoroka = chosenPkg?.eventType == EventType.POROKA
    val isPoslovnaZabava = chosenPkg?.eventType == EventType.POSLOVNA_ZABAVA

    PageScroll(padding = 20.dp) {
        BookingFlowContent(
            onShowOrders, scope, selectedOfferId, flowJob, lifecycleObserved, ctx,
            stepError, step, submitted, guestCount, expectedAudience, closedSettings,
            errors, packages, pdf, name, isPoslovnaZabava, email, phone, isPoroka,
            brideFull, groomFull, contactPhone, venue, date, time, chosenPkg, chosenId,
            loading, sending, pendingJob,
        )
    }

    // The sheet is shown only while pdf is set, and dismissing it clears pdf.
    pdf.value?.let { p ->
        PdfSheet(
            "Ponudba \u2014 ${p.pkg.name}",
            p.fileName,
            { pdf.value = null },
            { downloadFirstPdf(p.urls) },
        )
    }
}
