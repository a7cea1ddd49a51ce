/*
 * Routes the account tab by login state: with no Session.user it shows the guest flow, otherwise
 * the profile screen. The guest path keeps the email, password, loading and register-toggle state
 * here and passes the mutable holders to AccountGuestContent, which reads and writes them. The
 * registration card keeps its own field state, checks it locally before enabling submit, and hands
 * everything to submitRegister, which receives loading and error to update.
 */
package si.brarovel.app.features.stranka

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import si.brarovel.app.core.Brand
import si.brarovel.app.core.api.Session
import si.brarovel.app.core.ui.AppTheme
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.Eyebrow
import si.brarovel.app.core.ui.LabeledField
import si.brarovel.app.core.ui.PageScroll
import si.brarovel.app.core.ui.PrimaryButton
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
    // The branch is chosen on each composition from Session.user; null means a guest.
    if (Session.user == null) AccountGuest() else ProfileScreen()
}

/** Gost: obstoječe gostovanje + nov ustvarjalni obrazec. */
@Composable
private fun AccountGuest() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // rememberSaveable keeps email and the register toggle across activity recreation, while
    // password, loading and the focus requester use plain remember and start fresh then.
    val email = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val showRegister = rememberSaveable { mutableStateOf(false) }
    val passwordFocus = remember { FocusRequester() }

    /** Gumb "Nadaljuj" je aktiven le ob polnih obeh poljih in če ni ravno
     *  v teku poslanega klica. */
    val canSubmit = !loading.value && email.value.isNotEmpty() && password.value.isNotEmpty()

    PageScroll {
        // The state is passed as MutableState holders rather than values, so the content
        // composable can change it and trigger recomposition here.
        AccountGuestContent(showRegister, scope, email, canSubmit, context, passwordFocus, password, loading)
    }
}

@Composable
internal fun AccountRegisterCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val name = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    val phone = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val password2 = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Only a local check: for example, name " A " trims to length 1 and keeps the button disabled,
    // email needs just an "@", the password needs 8 or more characters plus a matching
    // confirmation, and phone is never checked.
    val canSubmit = name.value.trim().length >= 2
        && email.value.contains("@")
        && password.value.length >= 8
        && password.value == password2.value

    Column(
        Modifier.brarovelCard(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Eyebrow("Registracija")
        Text("Nov račun", style = T.title2)

        LabeledField("Ime in priimek") {
            RegisterNameField(name)
        }
        LabeledField(
            "E-pošta",
            hint = "Če ste že rezervirali, uporabite isti e-naslov — rezervacija se poveže z računom."
        ) {
            RegisterEmailField(email)
        }
        LabeledField("Telefon (neobvezno)") {
            RegisterPhoneField(phone)
        }
        LabeledField("Geslo", hint = "Vsaj 8 znakov.") {
            RegisterPasswordField(password)
        }
        LabeledField("Ponovite geslo") {
            RegisterConfirmField(password2)
        }
        // The mismatch note appears only once the confirmation has text, so an empty second field
        // shows nothing.
        if (password2.value.isNotEmpty() && password2.value != password.value) {
            Text("Gesli se ne ujemata.", color = AppTheme.redText, style = T.caption)
        }

        // error starts as null and is passed to submitRegister, so a note appears only after that
        // call sets it.
        error.value?.let { ErrorNote(it) }

        // The button stays disabled while loading is true, which blocks a second submission, and
        // its label changes to show the request is running.
        PrimaryButton(
            if (loading.value) "Ustvarjam…" else "Registracija",
            { submitRegister(scope, loading, error, name, email, phone, password) },
            enabled = canSubmit && !loading.value
        )

        // The consent sentence embeds a clickable span rather than a URL annotation, so the
        // privacy page opens through openInApp with the current context.
        Text(buildAnnotatedString {
            append("Z registracijo se strinjate z obdelavo podatkov za namen rezervacije, kot je opisano v ")
            withLink(LinkAnnotation.Clickable(
                "zasebnost",
                styles = TextLinkStyles(
                    SpanStyle(color = AppTheme.accent, textDecoration = TextDecoration.Underline)
                ),
                linkInteractionListener = { openInApp(context, Brand.webURL + "/zasebnost") }
            )) { append("politiki zasebnosti") }
            // The trailing period is appended outside the link so it is not underlined.
            append(".")
        }, color = AppTheme.mist.copy(alpha = 0.8f), style = T.caption2)
    }
}
