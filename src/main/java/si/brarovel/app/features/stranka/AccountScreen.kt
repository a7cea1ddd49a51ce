package si.brarovel.app.features.stranka

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import si.brarovel.app.core.Brand
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.BrarovelField
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
import si.brarovel.app.core.ui.SecondaryButton
import si.brarovel.app.core.ui.SecondaryVariant
import si.brarovel.app.core.ui.T
import si.brarovel.app.core.ui.brarovelCard
import si.brarovel.app.core.ui.openInApp
import si.brarovel.app.features.profil.ProfileScreen

/**
 * Račun (tab): gost → prijava/ustvarjanje računa; prijavljen → osebni profil
 * ([ProfileScreen]).
 */
@Composable
fun AccountScreen() {
    if (Session.user == null) AccountGuest() else ProfileScreen()
}

/** Gost: obstoječe gostovanje + nov ustvarjalni obrazec. */
@Composable
private fun AccountGuest() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var email by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember while the email uses rememberSaveable. After the activity
    // is recreated, the email is restored and the password is empty again. The same applies to
    // both passwords in the registration card.
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var showRegister by rememberSaveable { mutableStateOf(false) }
    val passwordFocus = remember { FocusRequester() }

    /** Gumb "Nadaljuj" je aktiven le ob polnih obeh poljih in če ni ravno
     *  v teku poslanega klica. */
    val canSubmit = !loading && email.isNotEmpty() && password.isNotEmpty()

    // The function itself has no guard. Every caller checks canSubmit first, and setting loading
    // to true immediately blocks a second launch until login returns.
    fun submit() {
        scope.launch {
            loading = true
            // The result of login is not read here. When Session.user becomes set, AccountScreen
            // is expected to switch to the profile.
            Session.login(email, password)
            loading = false
        }
    }

    PageScroll(padH = 24.dp) {
        LabeledField("E-pošta") {
            BrarovelField(
                value = email,
                onValueChange = { email = it },
                placeholder = "ime@domena.si",
                keyboardType = KeyboardType.Email,
                content = "email",
                autoFocus = true,
                imeAction = ImeAction.Next
            ) { passwordFocus.requestFocus() }
        }

        // Both the focus target and the Enter handler sit on this Column. The email field's Next
        // action moves focus into this column, whose first field is the password. A hardware Enter
        // or numpad Enter anywhere inside it submits the form.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(passwordFocus)
                .onKeyEvent { keyEvent ->
                    if (
                        keyEvent.type == KeyEventType.KeyDown &&
                        (keyEvent.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER ||
                            keyEvent.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    ) {
                        // Enter is consumed even when the form cannot be submitted, so the key
                        // never reaches other handlers.
                        if (canSubmit) submit()
                        true
                    } else false
                },
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LabeledField("Geslo") {
                BrarovelField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = "Vaše geslo",
                    isSecure = true,
                    keyboardType = KeyboardType.Password,
                    content = "password",
                    imeAction = ImeAction.Go,
                    onGo = { if (canSubmit) submit() }
                )
            }
            PrimaryButton(
                if (loading) "Prijavljam…" else "Nadaljuj",
                { submit() },
                enabled = canSubmit
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    "Pozabljeno geslo?",
                    color = AppTheme.accent,
                    textDecoration = TextDecoration.Underline,
                    fontWeight = FontWeight.SemiBold,
                    style = T.callout,
                    modifier = Modifier.clickable {
                        openInApp(context, Brand.webURL + "/pozabljeno-geslo")
                    }
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(Modifier.weight(1f).height(1.dp).background(AppTheme.mist.copy(alpha = 0.18f)))
                Text(
                    "ali", color = AppTheme.mist.copy(alpha = 0.6f),
                    style = T.caption2, fontWeight = FontWeight.Medium
                )
                Box(Modifier.weight(1f).height(1.dp).background(AppTheme.mist.copy(alpha = 0.18f)))
            }

            SecondaryButton(
                "Nov račun", { showRegister = !showRegister }, SecondaryVariant.Ghost
            )
            // Hiding the card takes it out of composition, which discards its fields, including
            // the saveable ones. Showing it again starts empty.
            if (showRegister) AccountRegisterCard()
            Text(
                "Račun je priročen, ni pa potreben — brez gesla vedno rezervirate kot gost.",
                color = AppTheme.mist.copy(alpha = 0.6f),
                style = T.caption,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun AccountRegisterCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The name is trimmed only for this check. For example, "J " trims to one character and blocks
    // the button, while "Jo " passes and is sent with its trailing space. The email only needs to
    // contain "@".
    val canSubmit = name.trim().length >= 2
        && email.contains("@")
        && password.length >= 8
        && password == password2

    fun register() {
        scope.launch {
            // The previous error is cleared before each attempt, so an old message never stays
            // next to a new result.
            loading = true; error = null
            // A blank phone number is sent as null rather than as an empty string.
            Session.registrirajRacun(name, email, phone.ifBlank { null }, password)
                .onFailure { error = it.message ?: "Registracije ni bilo mogoče dokončati." }
            loading = false
        }
    }

    Column(
        Modifier.brarovelCard(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Eyebrow("Registracija")
        Text("Nov račun", style = T.title2)

        LabeledField("Ime in priimek") {
            BrarovelField(name, { name = it }, "Janez Novak", autoFocus = true)
        }
        LabeledField(
            "E-pošta",
            hint = "Če ste že rezervirali, uporabite isti e-naslov — rezervacija se poveže z računom."
        ) {
            BrarovelField(email, { email = it }, "ime@domena.si", keyboardType = KeyboardType.Email)
        }
        LabeledField("Telefon (neobvezno)") {
            BrarovelField(phone, { phone = it }, "+386 …", keyboardType = KeyboardType.Phone)
        }
        LabeledField("Geslo", hint = "Vsaj 8 znakov.") {
            BrarovelField(password, { password = it }, "Vaše geslo", isSecure = true)
        }
        LabeledField("Ponovite geslo") {
            BrarovelField(password2, { password2 = it }, "Še enkrat", isSecure = true)
        }
        // The mismatch note appears only once the second field has input, so an untouched field
        // does not show an error.
        if (password2.isNotEmpty() && password2 != password) {
            Text("Gesli se ne ujemata.", color = AppTheme.redText, style = T.caption)
        }

        error?.let { ErrorNote(it) }

        // Unlike the login form, loading is not part of canSubmit here, so it has to be combined
        // explicitly.
        PrimaryButton(
            if (loading) "Ustvarjam…" else "Registracija",
            { register() }, enabled = canSubmit && !loading
        )

        Text(buildAnnotatedString {
            append("Z registracijo se strinjate z obdelavo podatkov za namen rezervacije, kot je opisano v ")
            withLink(LinkAnnotation.Clickable(
                "zasebnost",
                styles = TextLinkStyles(
                    SpanStyle(color = AppTheme.accent, textDecoration = TextDecoration.Underline)
                ),
                linkInteractionListener = { openInApp(context, Brand.webURL + "/zasebnost") }
            )) { append("politiki zasebnosti") }
            append(".")
        }, color = AppTheme.mist.copy(alpha = 0.8f), style = T.caption2)
    }
}
