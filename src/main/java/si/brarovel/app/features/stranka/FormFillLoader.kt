/*
 * Binds a form token and the five mutable UI states to a suspend loading function. The states are
 * filled by that function, not by this class.
 */
package si.brarovel.app.features.stranka

import androidx.compose.runtime.MutableState
import si.brarovel.app.core.models.AnswerValue
import si.brarovel.app.core.models.FormResponse

// --- Nalaganje obrazca -----------------------------------------------------

/** Nosi parametre nalaganja, ki jih opazovalec življenjskega cikla zažene v korutini. */
private class FormFillLoader(
    private val token: String,
    private val response: MutableState<FormResponse?>,
    private val answers: MutableState<Map<String, AnswerValue>>,
    private val error: MutableState<String?>,
    private val venues: MutableState<List<String>>,
    private val backgrounds: MutableState<List<FormBoothBackground>>,
    private val loadForm: suspend (
        String,
        MutableState<FormResponse?>,
        MutableState<Map<String, AnswerValue>>,
        MutableState<String?>,
        MutableState<List<String>>,
        MutableState<List<FormBoothBackground>>
    ) -> Unit
) {
    /**
     * Runs only inside a coroutine. It passes the stored values on unchanged. Nothing here catches
     * exceptions from loadForm, so they reach the caller.
     */
    suspend fun load() {
        loadForm(token, response, answers, error, venues, backgrounds)
    }
}
